/*
 * Caches one strategy per enum value, so repeated build calls return the same object together with
 * its state.
 */
package com.yy.sdk.report.service.strategy.realize;

import android.content.Context;

import com.yy.sdk.report.service.strategy.IReportStrategy;
import com.yy.sdk.report.service.strategy.StrategyEnum;

import java.util.EnumMap;
import java.util.Map;

/**
 * One strategy per StrategyEnum value, made on first use and reused until release().
 */
public class StrategyFactory {

	private static final Map<StrategyEnum, IReportStrategy> mStrategies = new EnumMap<StrategyEnum, IReportStrategy>(
			StrategyEnum.class);

	public static synchronized IReportStrategy build(Context context, StrategyEnum strategy) {
		IReportStrategy reportStrategy = mStrategies.get(strategy);
		if (reportStrategy == null) {
			// Values other than immediate and heartbeat all get a plain StartupReportStrategy that
			// carries the requested value.
			switch (strategy) {
			case STRATEGY_OF_IMMEDITALY:
				reportStrategy = new ImmediateReportStrategy(context);
				break;
			case STRATEGY_OF_HEATBEAT:
				reportStrategy = new HeartBeatReportStrategy(context);
				break;
			default:
				reportStrategy = new StartupReportStrategy(context, strategy);
				break;
			}
			// Only the first call's context is used; later calls for the same value ignore theirs.
			mStrategies.put(strategy, reportStrategy);
		}
		return reportStrategy;
	}

	public static synchronized void release() {
		mStrategies.clear();
	}
}
