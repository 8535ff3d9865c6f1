/*
 * Derives presentation engine environment variables from broadcast tables: the channel number from
 * the NIT and the language from an EIT event. Each method collects values into a map, and addToPE
 * pushes them to PresentationEngineRemote, returning true only when at least one variable was set.
 */
package obvoLia.BroadcastControl;

import obvoLia.BroadcastControl.PSI.EIT;
import obvoLia.BroadcastControl.PSI.NIT;
import obvoLia.BroadcastControl.PSI.Types.SIDescriptor;
import obvoLia.PresentationEngineAPI.PresentationEngineRemote;
import obvoLia.Util;

import java.util.HashMap;
import java.util.Map;

public class NCLuaEnvVars {
	/**
	 * Does nothing and returns false once si.channelNumber exists. Otherwise the break ends only
	 * the descriptor scan of one transport stream, so a later stream with its own TS information
	 * descriptor overwrites an earlier value.
	 */
	public static boolean setEnvVars(NIT nit) {
		if (PresentationEngineRemote.EnvVars.hasVar("si.channelNumber"))
			return false;
		
		Map<String, String> vars = new HashMap();
		if ((nit == null) || (nit.tsInfo == null))
			return addToPE(vars);
		
		for (NIT.TSInfo info : nit.tsInfo)
		{
			if (info.ts_desc == null)
				continue;
			
			for (SIDescriptor desc : info.ts_desc)
			{
				if (desc instanceof SIDescriptor.TSInformationDescriptor)
				{
					SIDescriptor.TSInformationDescriptor sub = (SIDescriptor.TSInformationDescriptor)desc;
					vars.put("si.channelNumber", String.format("%d", sub.rem_ctrl_key_id));
					break;
				}
			}
		}
		return addToPE(vars);
	}
	
	public static boolean setEnvVars(EIT.Event event) {
		Map<String, String> vars = new HashMap();
		if ((event == null) || (event.descriptors == null))
			return addToPE(vars);
		
		for (SIDescriptor desc : event.descriptors)
		{
			if (desc instanceof SIDescriptor.ShortEventDescriptor)
			{
				SIDescriptor.ShortEventDescriptor sub = (SIDescriptor.ShortEventDescriptor)desc;
				vars.put("system.language", Util.ISO639.convert3to2(sub.iso639_lang_code));
				break;
			}
		}
		return addToPE(vars);
	}
	
	private static boolean addToPE(Map<String, String> vars) {
		if (vars.size() > 0)
		{
			for (Map.Entry<String, String> entry : vars.entrySet())
				PresentationEngineRemote.EnvVars.addVar(entry.getKey(), entry.getValue());
			return true;
		}
		else
			return false;
	}
	
}
