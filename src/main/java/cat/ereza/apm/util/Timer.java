/*
 * Measures elapsed time from construction and logs it in seconds to four decimals: 1500000000 ns
 * logs "message: 1.5000".
 */
package cat.ereza.apm.util;

import android.util.Log;

import java.util.Formatter;

public class Timer{
	private Long startTime;
	
	public Timer(){
		startTime = System.nanoTime(); 
	}
	
	public void print(String message){
		Long endTime = System.nanoTime();
		
		Formatter f = new Formatter();
		Log.d("Timer",message + ": " + f.format("%.4f", (double)(endTime - startTime)/1000000000).toString());
		f.close();
	}
}
