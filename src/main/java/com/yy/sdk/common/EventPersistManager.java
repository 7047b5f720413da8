/*
 * Appends a readable record of each report event to event.txt in the public Downloads directory,
 * but only while the static debugMode flag is true. Both persistEvent overloads build the same
 * block in a StringBuffer: a banner when eventId is "startup", a --start/--end section with
 * result, strategy, id, description and extras, and a banner when eventId is "endup". They then
 * open the file in append mode, write, flush and close it. The Throwable overload also inserts the
 * stack traces of the throwable and its causes. Write failures are printed, not thrown.
 */
package com.yy.sdk.common;

import android.os.Environment;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.service.strategy.StrategyEnum;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**调试模式下将事件追加写入下载目录中的event.txt*/
public class EventPersistManager{
	
	/**
	 * Resolved once when the class loads, so every write goes to the same directory.
	 */
	private static final File REPOSITORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	/**
	 * Set by YYReportAgent.setDebugMode; while false, both overloads return before touching
	 * storage.
	 */
	public static boolean debugMode = false;
	
	public enum Status{
		SUCCESS,
		SAVE,
		DEBUG
	}
	
	public static void persistEvent(String eventId,String eveDesc,Status result,StrategyEnum strategy,ExtraInfo ...info){
		if(!debugMode) return;
		// mkdir creates only the last path component and its result is ignored; if it fails, the
		// FileWriter below throws and that exception is caught.
		if(!REPOSITORY.exists())REPOSITORY.mkdir();
		StringBuffer sb = new StringBuffer ();
		if(eventId.equals("startup")){
			sb.append("\n---------------------------启动应用--------------------------\n");
		}
		sb.append("\n--start\n");
			sb.append(String.format("\nResult: %s", result.toString()));
			// A null strategy is written as a fixed placeholder instead of failing on toString.
			sb.append(String.format("\nStrategy: %s", strategy ==null ?"异常":strategy.toString()));
			sb.append(String.format("\nEventId: %s", eventId));
			sb.append(String.format("\nEventDes: %s", eveDesc==null?"无":eveDesc));
			sb.append("\nOtherInfo:");
			// With no extras the section reads "OtherInfo:" followed by a placeholder, and no
			// key/value lines are written.
			if(info == null || info.length == 0){
				sb.append("无");
			}else{
				for (ExtraInfo in : info) {
					String key = in.getKey();
					String val = in.getValue();
					// An entry with a null key or value is dropped whole; for extras (a,1) and
					// (b,null), only the pair for a is written.
					if (key == null || val == null)
						continue;
					sb.append(String.format("\n\t EventKey: %s", key));
					sb.append(String.format("\n\t EventValue: %s", val));
				}
			}
		sb.append("\n--end\n");
		if(eventId.equals("endup")){
			sb.append("\n---------------------------退出应用--------------------------\n");
		}
		FileWriter fw = null;
		try{
			// The second argument true appends, so records from earlier runs stay in the file.
			fw = new FileWriter(new File(REPOSITORY.getAbsolutePath() + File.separator + "event.txt"), true);
			fw.write(sb.toString());
			fw.flush();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// fw is still null when the FileWriter constructor threw, so there is nothing to
			// close.
			if(fw != null){
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/** 同上，另外写入thr及其所有cause的堆栈信息
	 * @param eventId
	 * @param eveDesc
	 * @param result
	 * @param strategy
	 * @param thr 可为null
	 * @param info
	 */
	public static void persistEvent(String eventId,String eveDesc,Status result,StrategyEnum strategy,Throwable thr,ExtraInfo ...info){
		if(!debugMode) return;
		if(!REPOSITORY.exists())REPOSITORY.mkdir();
		StringBuffer sb = new StringBuffer ();
		if(eventId.equals("startup")){
			sb.append("\n---------------------------启动应用--------------------------\n");
		}
		sb.append("\n--start\n");
			sb.append(String.format("\nResult: %s", result.toString()));
			sb.append(String.format("\nStrategy: %s", strategy ==null ?"异常":strategy.toString()));
			sb.append(String.format("\nEventId: %s", eventId));
			sb.append(String.format("\nEventDes: %s", eveDesc==null?"无":eveDesc));
			sb.append("\nOtherInfo:");
			if(info == null || info.length == 0){
				sb.append("无");
			}else{
				for (ExtraInfo in : info) {
					String key = in.getKey();
					String val = in.getValue();
					if (key == null || val == null)
						continue;
					sb.append(String.format("\n\t EventKey: %s", key));
					sb.append(String.format("\n\t EventValue: %s", val));
				}
			}
			// With a null thr, no error section is written and the record matches the other
			// overload.
			if(thr!=null){
				PrintWriter printWriter = null;
				String er = "";
				try {
					Writer writer = new StringWriter();
					printWriter = new PrintWriter(writer);
					thr.printStackTrace(printWriter);
					Throwable cause = thr.getCause();
					// The blank line separates thr's trace from the cause traces and is only added
					// when a cause exists.
					if(cause!=null) printWriter.append("\n");
					// Walks the chain through getCause and prints each cause as its own full trace
					// after thr's.
					while (cause != null) {
						cause.printStackTrace(printWriter);
						cause = cause.getCause();
					}
					// If building the trace failed, er stays empty and the "error info:" header is
					// still written.
					er = writer.toString();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}finally{
					if(printWriter!=null)
						printWriter.close();	
				}
				sb.append("\n error info:");
				sb.append(er);
				sb.append("\n");
			}
		sb.append("\n--end\n");
		if(eventId.equals("endup")){
			sb.append("\n---------------------------退出应用--------------------------\n");
		}
		FileWriter fw = null;
		try{
			fw = new FileWriter(new File(REPOSITORY.getAbsolutePath() + File.separator + "event.txt"), true);
			fw.write(sb.toString());
			fw.flush();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(fw != null){
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
