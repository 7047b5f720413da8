/*
 * Static entry point of the reporting SDK. Each event call checks the mReportEnable switch,
 * rejects a null event id, and matches the id against pattern. It then hands the work to a
 * strategy from StrategyFactory.build, using either the static default strategy or one passed with
 * that call. Setters store SDK-wide values in static fields of CommonInfo, HeartBeatEvent and
 * HomeKeyReceiver for other classes to read. onResume and onPause register and unregister one
 * shared HomeKeyReceiver. Rejected input is logged through YmsdkLog and the call returns without
 * effect.
 */
package com.yy.sdk.report;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.common.YmsdkLog;
import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.receiver.HomeKeyReceiver;
import com.yy.sdk.report.sender.SessionManager;
import com.yy.sdk.report.service.event.FlushCallback;
import com.yy.sdk.report.service.event.HeartBeatEvent;
import com.yy.sdk.report.service.listener.OnErrorCallBack;
import com.yy.sdk.report.service.strategy.AbstractReportStrategy;
import com.yy.sdk.report.service.strategy.IReportStrategy;
import com.yy.sdk.report.service.strategy.StrategyEnum;
import com.yy.sdk.report.service.strategy.realize.StrategyFactory;
import com.yy.sdk.report.utils.Const;
import com.yy.sdk.report.utils.GlobalUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * yysdk 分析统计SDK.
 */
public class YYReportAgent {

	/**
	 * Accepts letters, digits, '/', '_' and '-' (the slash is listed twice, with no extra effect);
	 * the anchors and '+' require a whole non-empty match. For example, "pay_ok/v-2" matches,
	 * while "pay ok" and "" do not. Event ids, setChannel and setExternalSource all use it.
	 */
	private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9//_-]+$");

	/**
	 * Filled with the rejected value when validation fails.
	 */
	private static final String EVENTID_ERROR_INFO = "the param of [%s] must be conformed with the regular of [a-zA-Z0-9//_-]+";
	
	private static final String ERROR_CRASH = "error/crash";
	
	/**
	 * Used by every call that takes no StrategyEnum; only setDefaultStrategy replaces it.
	 */
	private static StrategyEnum strategy = StrategyEnum.STRATEGY_OF_STARTUP;
	
	/**
	 * Shared by onResume and onPause; null means no receiver is currently registered by this
	 * class.
	 */
	private static HomeKeyReceiver mHomeKey;
	
	/**
	 * Master switch checked by the event and start/end calls; setters, flush and reportSession do
	 * not consult it.
	 */
	private static boolean mReportEnable = true;
	
	/**
	 * Stored by setOnErrorCallBack and left public for other classes; nothing in this class calls
	 * it.
	 */
	public static OnErrorCallBack mOnErrorCallBack;
	

	/** 切换session */
	public static void resetSession(Context context){
		// The timer reset and the new session id happen before, and independently of, the enable
		// check inside onStartReport, so they take effect even while reporting is disabled.
		AbstractReportStrategy.resetTime();
		CommonInfo.sessionId = GlobalUtils.getUUID();
		onStartReport(context, StrategyEnum.STRATEGY_OF_IMMEDITALY);
	}
	
	/**
	 * 设置上报心跳频率
	 * @param reportInterval
	 */
	public static void setReportInterval(int reportInterval) {
		// Stored as given, with no range check.
		HeartBeatEvent.reportFrequency = reportInterval;
	}
	
	/** 
	 * 设置心跳间隔时间 
	 */
	public static void setHeartBeatInterval(int heartBeatInterval) {
		HeartBeatEvent.heartbeatFrequency = heartBeatInterval;
	}
	/**
	 * 设定默认上报策略，不能为空
	 */
	public static void setDefaultStrategy(StrategyEnum strategy){
		// A null argument leaves the previous default in place.
		if(strategy==null) {
			YmsdkLog.e("setDefaultStrategy():strategy connot be null value.");
			return;
		}
		YYReportAgent.strategy = strategy;
	}
	
	public static StrategyEnum getDefaultStrategy(){
		return strategy;
	}
	
	/**
	 * 开始启动上报操作
	 * @Title: onStartReport
	 * @Description: 开始启动上报操作，请在主activity的onCreate方法中调用
	 * @param context
	 */
	public static void onStartReport(Context context) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		// Builds with the default strategy, then calls onStartReport followed by onError; the
		// explicit-strategy overload below does not call onError.
		IReportStrategy reportStrategy = StrategyFactory.build(context, strategy);
		reportStrategy.onStartReport(context);
		reportStrategy.onError(context);
	}
	
	/**
	 * 传入某个上报策略进行上报操作
	 * @param context
	 * @param strategy StrategyEnum值
	 */
	public  static void onStartReport(Context context,StrategyEnum strategy){
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(strategy == null){
			YmsdkLog.e("onStartReport():the params of StrategyEnum cound't be null value.");
			return;
		}
		// The passed strategy is used for this call only; the default stays unchanged.
		StrategyFactory.build(context, strategy).onStartReport(context);
	}
		
	/**
	 * 应用退出前需要调用此方法，保存到数据库，等待上传
	 * @param context 上下文对象
	 * @param mFlushCallback 回调函数，可为null
	 */
	public static void onEndReport(Context context,FlushCallback mFlushCallback) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		// The callback, possibly null, is passed through to the strategy unchanged.
		StrategyFactory.build(context, strategy).onEndReport(context,mFlushCallback);
	}
	
	/**
	 * 应用退出前需要调用此方法，保存到数据库，等待上传
	 * @param context 上下文对象
	 */
	public static void onEndReport(Context context) {
		onEndReport(context, null);
	}
	
	/**
	 * 统一事件(v1)<br>供一次性上报数据
	 * @param eventId 事件名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 * @param eveDesc 事件描述，可为null
	 * @param extra 事件参数，支持传递多个参数进行事件分析
	 */
	public static void onEvent(Context context, String eventId, String eveDesc, ExtraInfo... extra) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		// Checked first because Pattern.matcher throws NullPointerException on a null input.
		if(eventId == null){
			YmsdkLog.e("onEvent():event id cound't be null.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		// matches() needs the whole id to fit the pattern, so "click!" is rejected even though
		// "click" alone would pass.
		if (matcher.matches()) {
			StrategyFactory.build(context, strategy).onEvent(context,eventId, eveDesc, extra);
		} else {
			YmsdkLog.e("onEvent():%s",String.format(EVENTID_ERROR_INFO,eventId));
		}
	}

	/**
	 * 统一事件(v1)<br>供一次性上报数据
	 * @param eventId 事件名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 * @param eveDesc 事件描述，可为null
	 * @param strategy 上报策略
	 * @param extra 事件参数，支持传递多个参数进行事件分析
	 */
	public static void onEvent(Context context, String eventId, String eveDesc, StrategyEnum strategy, ExtraInfo... extra) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(eventId == null){
			YmsdkLog.e("onEvent(): event id cound't be null.");
			return;
		}
		// A null strategy is rejected here rather than replaced by the default.
		if(strategy==null) {
			YmsdkLog.e("onEvent(): the params of StrategyEnum cound't be null value.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		if (matcher.matches()) {
			StrategyFactory.build(context, strategy).onEvent(context,eventId, eveDesc, extra);
		} else {
			YmsdkLog.e("onEvent(): %s",String.format(EVENTID_ERROR_INFO,eventId));
		}
	}

	/**
	 * 持续事件(v2):事件开始<br>可以供用于开始记录事件
	 * @param eventId 事件名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 * @sa {@link #onEventEnd}
	 */
	public static void onEventBegin(Context context, String eventId) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(eventId == null){
			YmsdkLog.e("onEventBegin(): event id cound't be null.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		if (matcher.matches()) {
			// Single-argument begin; ids started here are ended by the onEventEnd overloads
			// without eFlag.
			StrategyFactory.build(context,strategy).onEventBegin(context, eventId);
		} else {
			YmsdkLog.e("onEventBegin(): %s",String.format(EVENTID_ERROR_INFO,eventId));
		}
	}

	/**
	 * 持续事件(v2):事件开始<br>可以供用于开始记录事件
	 * @param eventId 事件名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 * @param eFlag 持续事件，key，用于识别时间是否一一匹配
	 * @sa {@link #onEventEnd}
	 */
	public static void onEventBegin(Context context, String eventId, String eFlag) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(eventId == null){
			YmsdkLog.e("event id cound't be null.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		if (matcher.matches()) {
			// eFlag is not validated and goes to the strategy as given, including null.
			StrategyFactory.build(context,strategy).onEventBegin(context, eventId, eFlag);
		} else {
			YmsdkLog.e(String.format(EVENTID_ERROR_INFO,eventId));
		}
	}

	/**
	 * 持续事件(v2):事件结束，上报操作
	 * @param eventId 事件名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 * @param eveDesc 事件描述，可为null
	 * @param extra 事件参数，支持传递多个参数进行事件分析
	 * @sa {@link #onEventBegin}
	 */
	public static void onEventEnd(Context context, String eventId, String eveDesc, ExtraInfo... extra) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(eventId == null){
			YmsdkLog.e("onEventEnd():event id cound't be null.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		if(matcher.matches()){
			// Uses the default strategy; pairs with onEventBegin(context, eventId).
			StrategyFactory.build(context, strategy).onEventEnd(context,eventId, eveDesc, extra);
		}else{
			YmsdkLog.e(String.format(EVENTID_ERROR_INFO,eventId));
		}
	}

	/**
	 * 持续事件(v2):事件结束，上报操作
	 * @param eventId 事件名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 * @param eveDesc 事件描述，可为null
	 * @param strategy 上报策略
	 * @param extra 事件参数，支持传递多个参数进行事件分析
	 * @sa {@link #onEventBegin}
	 */
	public static void onEventEnd(Context context, String eventId, String eveDesc, StrategyEnum strategy, ExtraInfo... extra) {
		if(!mReportEnable){
			YmsdkLog.e("onEventEnd():report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(eventId == null){
			YmsdkLog.e("onEventEnd(): event id cound't be null.");
			return;
		}
		if(strategy == null){
			YmsdkLog.e("onEventEnd(): the params of StrategyEnum cound't be null value.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		if (matcher.matches()) {
			StrategyFactory.build(context, strategy).onEventEnd(context,eventId, eveDesc, extra);
		} else {
			YmsdkLog.e("onEventEnd(): %s",String.format(EVENTID_ERROR_INFO,eventId));
		}
	}
	
	
	/**
	 * Ends an event begun with onEventBegin(context, eventId, eFlag), using the default strategy
	 * and passing eFlag through unchecked.
	 */
	public static void onEventEnd(Context context, String eventId, String eveDesc,
			String eFlag, ExtraInfo... extra) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(eventId == null){
			YmsdkLog.e("onEventEnd(),error info: event id cound't be null.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		if(matcher.matches()){
			StrategyFactory.build(context, strategy).onEventEnd(context, eventId, eveDesc, eFlag, extra);
		}else{
			YmsdkLog.e("onEventEnd(),error info: %s",String.format(EVENTID_ERROR_INFO,eventId));
		}
	}
	/**
	 * <b>功能简述</b><br>持续事件(v2):事件结束，上报操作.<br>
	 * @param context 上下文对象
	 * @param eventId 事件名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 * @param eveDesc 事件描述，可为null
	 * @param eFlag 事件开始参数时存入的eFlag
	 * @param strategy 上报策略
	 * @param extra 事件参数，支持传递多个参数进行事件分析
	 * @sa {@link #onEventBegin}
	 */
	public static void onEventEnd(Context context, String eventId, String eveDesc,
			String eFlag,StrategyEnum strategy, ExtraInfo... extra) {
		if(!mReportEnable){
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		if(eventId == null){
			YmsdkLog.e("onEventEnd().event id cound't be null.");
			return;
		}
		if(strategy == null){
			YmsdkLog.e("onEventEnd().the params of StrategyEnum cound't be null value.");
			return;
		}
		Matcher matcher = pattern.matcher(eventId);
		if (matcher.matches()) {
			StrategyFactory.build(context, strategy).onEventEnd(context, eventId, eveDesc, eFlag, extra);
		} else {
			YmsdkLog.e("onEventEnd() occured exception: %s", String.format(EVENTID_ERROR_INFO,eventId));
		}
	}
	
	/** @Title: reportSession 
	 * @Description: 创建session并立即上报*/
	public static void reportSession(Context context) {
		// Creates the session first, then always uses the immediate strategy, regardless of the
		// default or mReportEnable.
		SessionManager.createSession(context);
		StrategyFactory.build(context, StrategyEnum.STRATEGY_OF_IMMEDITALY).reportSession();
	}

	/** 设置渠道
	 * @param channel 渠道名称，可使用大小写字母数字(0-9A-Za-z//_-)
	 */
	public static void setChannel(String channel) {
		// Same pattern as event ids; a rejected value keeps the previous channel.
		Matcher matcher = pattern.matcher(channel);
		if(matcher.matches()){
			CommonInfo.channel = channel;
		}else{
			YmsdkLog.e("setChannel() occured exception: %s", String.format(EVENTID_ERROR_INFO, channel));
		}
	}

	/**
	 * @param passport 通行证，不能为null，长度须小于20
	 */
	public static void setPassport(String passport) {
		// The length must be under 20: a 19-character passport is stored, while a 20-character one
		// is rejected and the old value kept.
		if(passport != null && passport.length() < 20){
			CommonInfo.mPas = passport;
			return;
		}
		YmsdkLog.e("setPassport() occured exception: passport value can't be null and it's length must be less than 20.");
	}
	
	/**
	 * @param product 产品名称
	 */
	public static void setProduct(String product) {
		// This local pattern shadows the field and has no '/', so "a/b" fails here but would pass
		// setChannel; it is compiled on every call.
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9_-]+$");
		Matcher matcher = pattern.matcher(product);
		if (matcher.matches()) {
			CommonInfo.product = product;
		} else {
			YmsdkLog.e("setProduct() occured exception: the product name must be conformed with the regular of [a-zA-Z_0-9]+");
		}
	}
	/**外部来源
	 */
	public static void setExternalSource(String source){
		Matcher matcher = pattern.matcher(source);
		if(matcher.matches()){
			CommonInfo.mRso = source;
		}else{
			YmsdkLog.e("setExternalSource() occured exception: %s", String.format(EVENTID_ERROR_INFO, source));
		}
	}
	
	/**合作方描述*/
	public static void setExternalSourceDesc(String desc){
		// Stored without validation; null is accepted.
		CommonInfo.mRsoDesc = desc;
	}
	
	/**推广/ 订量标识，取值gas/pas
	 */
	public static void setDataType(String dataType){
		// Comparing from the constant keeps null from throwing. Null is rejected like any other
		// unknown value.
		if(Const.DATA_TYPE_GAS.equals(dataType) || Const.DATA_TYPE_PAS.equals(dataType)){
			CommonInfo.mDty = dataType;
		}else{
			YmsdkLog.e("setDataType() occured exception: dataType must be one which of %s and %s", Const.DATA_TYPE_GAS, Const.DATA_TYPE_PAS);
		}
	}
	
	/**
	 * @param codeName 游戏代号
	 */
	public static void setGameCodeName(String codeName){
		// Stored without validation; null is accepted.
		CommonInfo.mGam = codeName;
	}
	
	/**
	 * @param serviceZone 游戏的服务区
	 * */
	public static void setGameServiceZone(String serviceZone){
		// Stored without validation; null is accepted.
		CommonInfo.mGse = serviceZone;
	}
	
	/**开启调试模式：输出日志并将事件写入本地文件
	 * @param isDebugMode 是否调试模式
	 * */
	public static void setDebugMode(boolean isDebugMode){
		// One switch controls both local file persistence and YmsdkLog output.
		EventPersistManager.debugMode = isDebugMode;
		YmsdkLog.setLogEnable(isDebugMode);
	}
	/**
	 * @Title: setSessionType
	 * @Description: 设定session类型，支持[save event in a game session|a global session]
	 * @param sessionType game|global
	 */
	public static void setSessionType(String sessionType) {
		String gameType = "game";
		String globalType = "global";
		// equals is called on the literals, so a null sessionType takes the rejection branch
		// instead of throwing.
		if (!(gameType.equals(sessionType)) && 
				!(globalType.equals(sessionType))) {
			YmsdkLog.e(String.format("sessionType must be one which of '%s' and '%s'.",globalType,gameType));
			return;
		}
		CommonInfo.mSessionType = sessionType;
	}

	/**注 ：
	 * SDK不自动维护时间维度，也没有失活/激活的概念，当需要失活/激活时调用以下代码：
	 */
	public static void onResume(Context context) {
		// 激活标志->true
		HomeKeyReceiver.mActivate = true;
		// The activation flag above is set even when reporting is disabled; only the receiver
		// registration is skipped.
		if (!mReportEnable) {
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
		// Created lazily and reused by later onResume calls until onPause clears it.
		if (mHomeKey == null)
			mHomeKey = new HomeKeyReceiver();
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close, such as when the
		// Home key is pressed.
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.registerReceiver(mHomeKey, filter);
	}

	/**
	 * SDK不自动维护时间维度，也没有失活/激活的概念，当需要失活/激活时调用以下代码：
	 */
	public static void onPause(Context context) {
		// Call only after an onResume on the same context. The receiver that it registered is
		// unregistered even while reporting is disabled.
		if (mHomeKey != null) {
			context.unregisterReceiver(mHomeKey);
			// Cleared so the next onResume builds and registers a fresh receiver.
			mHomeKey = null;
		}
		if (!mReportEnable) {
			YmsdkLog.e("report sdk disabled,not to report event.please call setReportEnable(true) to open...");
			return;
		}
	}
	
	public static void setReportEnable(boolean enable){
		// Takes effect on the next call; nothing already handed to a strategy is cancelled.
		mReportEnable = enable;
	}
	
	public static void flush(Context context,FlushCallback mFlushCallback){
		// Not gated by mReportEnable; flushes through the default strategy.
		StrategyFactory.build(context, strategy).flush(mFlushCallback);
	}
	
	public static void flush(Context context){
		StrategyFactory.build(context, strategy).flush();
	}
	/**
	 * 设置session持续时间
	 * @param seconds单位秒
	 */
	public static void setSessionContinueSeconds(int seconds){
		// Stored in seconds on HomeKeyReceiver, with no range check.
		HomeKeyReceiver.durSeconds = seconds;
	}
	/**
	 * 设置yyid，自行传入进去
	 * @param yyuid 
     */
	public static void setYYUid(String yyuid){
		// Stored as given, with no validation.
		CommonInfo.mYYUid = yyuid;
	}
	/**
	 * 错误回调
	 * @param call
	 */
	public static void setOnErrorCallBack(OnErrorCallBack call){
		// Replaces any earlier callback; null is accepted.
		mOnErrorCallBack = call;
	}
}
