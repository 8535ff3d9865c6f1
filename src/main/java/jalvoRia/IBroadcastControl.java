/*
 * Inputs to broadcast control: the selected demux program, raw section-filter bytes, and a request
 * to clear memory.
 */
package jalvoRia;

public interface IBroadcastControl {
	
    void onDemuxProgramSelected(short program);
    void OnSectionFilterData(byte[] data);
    void clearMemory();    
    
}
