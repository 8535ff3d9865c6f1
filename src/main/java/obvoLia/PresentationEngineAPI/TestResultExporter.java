/*
 * Writes every TestInfo as a "name;result" line to testResult.csv, overwriting the file. pathName
 * is concatenated directly, so it must end with a separator. Write failures are only logged.
 */
package obvoLia.PresentationEngineAPI;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class TestResultExporter {

	private static final String TAG = "TestResultExporter";
	private static final boolean LOGE = true;

	private static final String TEST_RESULT_NAME = "testResult.csv";

	protected static void exportFile(String pathName, List<TestInfo> testFilesList){
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(pathName + TEST_RESULT_NAME, false))) {

			for(TestInfo test: testFilesList){
				bw.write(test.getTestName() + ";" + test.getTestResult());
				bw.newLine();
			}
			
		} catch (IOException e) {
			if (LOGE) Log.e(TAG, "Can't write file!");
		}
	}
	
}
