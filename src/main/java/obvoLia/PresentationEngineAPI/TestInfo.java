/*
 * Holds one test's name and result and persists each result in the PREF_NAME shared preferences,
 * keyed by test name. setPrefs must run before any TestInfo is created, since the constructor
 * reads the stored result, defaulting to "NOT TESTED".
 */
package obvoLia.PresentationEngineAPI;

import android.content.Context;
import android.content.SharedPreferences;

public class TestInfo {
	private String testName;
	private String testResult;
	private static SharedPreferences prefs;
	
	TestInfo(String testFileName){
		this.testName = testFileName;
		this.testResult = prefs.getString(testName, "NOT TESTED");
	}
	
	protected static void setPrefs(Context context){
		prefs = context.getSharedPreferences(PresentationEngineRemote.PREF_NAME, Context.MODE_PRIVATE);
	}
		
	protected String getTestName(){return this.testName;}
	protected String getTestResult(){return this.testResult;}
	
	protected void setTestResult(String result){
		this.testResult = result;
		prefs.edit().putString(testName, testResult).commit();
	}
	
}
