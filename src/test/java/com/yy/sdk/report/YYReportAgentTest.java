/*
 * Drives YYReportAgent's public entry points and checks their effects in two places: the rows
 * stored in EventTable, and the records that the in-process StatsServer held in server decodes
 * from uploads. The work runs asynchronously, so each test waits before asserting, by polling
 * helpers, a latch or fixed sleeps. Fixed sleeps also give a call that should be dropped time to
 * show up if it were wrongly stored. After flushAndWait, stored rows have been sent to server, and
 * each request's records begin with the session record, which the index checks rely on.
 */
package com.yy.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.yy.sdk.common.EventPersistManager;
import com.yy.sdk.report.crash.CrashReport;
import com.yy.sdk.report.database.CommonInfo;
import com.yy.sdk.report.database.EventTable;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.service.strategy.StrategyEnum;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The jobs of the default strategy (report in startup): events are stored, then uploaded. */
@RunWith(RobolectricTestRunner.class)
public class YYReportAgentTest extends ReportTestBase {

    /**
     * Passed as the strategy argument to the two onEventEnd overloads that take one.
     */
    private static final StrategyEnum STARTUP = StrategyEnum.STRATEGY_OF_STARTUP;

    @Test
    public void startReportUploadsSessionAndStartupAndInstallsCrashHandler() throws Exception {
        YYReportAgent.onStartReport(ctx);
        awaitSaved("startup");
        flushAndWait();

        Map<String, String> startup = awaitUpload("startup");
        assertEquals(CommonInfo.sessionId, startup.get("session_id"));
        // Index 0 is the first record of the first request, which StatsServer keeps in arrival
        // order with the session record first.
        assertEquals("/session_data", server.records().get(0).get("act"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReport);
    }

    @Test
    public void endReportUploadsEndupWithDurThenCallsBack() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        YYReportAgent.onEndReport(ctx, done::countDown);

        // Waits for the callback before looking for the saved endup row, so the callback is known
        // to run.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        awaitSaved("endup");
        flushAndWait();
        Map<String, String> endup = awaitUpload("endup");
        assertTrue(endup.containsKey("dur"));
        // Uploaded rows are deleted from the table once the upload succeeds.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void eventIsStoredWithItsFieldsOnlyWhenItsIdMatches() throws Exception {
        YYReportAgent.onEvent(ctx, "my event", "desc");
        // Neither this id (null) nor "my event" on the line above, which contains a space, may
        // produce a row.
        YYReportAgent.onEvent(ctx, null, "desc");
        YYReportAgent.onEvent(ctx, "pay/ok_1-2", "paid", new ExtraInfo("sum", "12"), new ExtraInfo("cur", "cny"));

        EventTable.EventInfo row = awaitRow("pay/ok_1-2");
        assertEquals("paid", row.mDesc);
        // Extras are joined as key=value pairs with '&', in the order given.
        assertEquals("sum=12&cur=cny", row.mOther);
        assertEquals(CommonInfo.sessionId, row.mSessionId);
        assertEquals("gas", row.mDty);
        // The value itself is the failure message, so a bad timestamp shows in the report.
        assertTrue(row.mAti, row.mAti.matches("\\d{14}"));
        // Gives the two rejected calls time to be written if they were going to be, so a count of
        // one proves they were dropped.
        Thread.sleep(300);
        assertEquals(1, rows().size());
    }

    @Test
    public void flushUploadsInBatchesOf20AndDeletesOnlyAfter200() throws Exception {
        for (int i = 0; i < 25; i++) {
            EventTable.insert(ctx, "e" + i, null, i, null);
        }
        server.stop();
        // With the server stopped the upload fails, and all 25 rows must stay.
        flushAndWait();
        assertEquals(25, rows().size());

        // A new server binds the same port that stop(0) released and replaces the field, so
        // records start empty.
        server = new stats.StatsServer();
        flushAndWait();
        assertTrue(rows().isEmpty());
        long sessions = server.records().stream().filter(r -> "/session_data".equals(r.get("act"))).count();
        assertEquals(2, sessions);
        // 25 rows in batches of 20 make two requests (20 + 5), each led by a session record: 25 +
        // 2 = 27.
        assertEquals(27, server.records().size());
        // Index 0 is the first batch's session record, so index 1 shows the oldest row, e0, is
        // sent first.
        assertEquals("e0", server.records().get(1).get("eid"));
    }

    @Test
    public void durationEventsEndInAllFourForms() throws Exception {
        // An end with no matching begin, like "play" with label level2 below, must add no row.
        YYReportAgent.onEventEnd(ctx, "never_begun", null);
        YYReportAgent.onEventBegin(ctx, "load");
        YYReportAgent.onEventBegin(ctx, "play", "level1");
        YYReportAgent.onEventEnd(ctx, "load", "a", new ExtraInfo("form", "1"));
        // "load" was begun once but is ended twice; both ends are expected to give a row, as are
        // both ends of play/level1.
        YYReportAgent.onEventEnd(ctx, "load", "b", STARTUP, new ExtraInfo("form", "2"));
        YYReportAgent.onEventEnd(ctx, "play", "c", "level1", new ExtraInfo("form", "3"));
        YYReportAgent.onEventEnd(ctx, "play", "d", "level1", STARTUP, new ExtraInfo("form", "4"));
        YYReportAgent.onEventEnd(ctx, "play", "e", "level2");

        // Polls up to 100 × 50 ms = 5 s for the four rows, then sleeps 300 ms more so a stray
        // fifth row would break the count below.
        for (int i = 0; i < 100 && rows().size() < 4; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        StringBuilder forms = new StringBuilder();
        for (EventTable.EventInfo row : rows()) {
            assertTrue(row.mDur >= 0);
            // Desc and extras are concatenated, e.g. "a" + "form=1" gives "aform=1".
            forms.append(row.mDesc).append(row.mOther).append(' ');
        }
        String all = forms.toString();
        for (String form : new String[] {"aform=1", "bform=2", "cform=3", "dform=4"}) {
            assertTrue(all, all.contains(form));
        }
        assertEquals(all, 4, rows().size());
    }

    @Test
    public void sessionAttributesAreCheckedThenCarriedInTheSessionRecord() throws Exception {
        // Each attribute is set twice. The last value wins everywhere except the channel, where
        // "bad channel" (with a space) is rejected and "store_1" stays.
        YYReportAgent.setChannel("store_1");
        YYReportAgent.setChannel("bad channel");
        YYReportAgent.setPassport("p1234567890123456789");
        YYReportAgent.setPassport("pass");
        YYReportAgent.setProduct("game/x");
        YYReportAgent.setProduct("game-x");
        YYReportAgent.setExternalSource("ad/net");
        YYReportAgent.setExternalSourceDesc("partner");
        YYReportAgent.setDataType("xas");
        YYReportAgent.setDataType("gas");
        YYReportAgent.setSessionType("level");
        YYReportAgent.setSessionType("game");
        YYReportAgent.setGameCodeName("g7");
        YYReportAgent.setGameServiceZone("zone3");
        YYReportAgent.setYYUid("42");

        YYReportAgent.reportSession(ctx);

        // Waits up to 20 s for the session record, which carries every attribute set above.
        Map<String, String> session = server.await("act", "/session_data", 20000);
        assertEquals("store_1", session.get("cha"));
        assertEquals("pass", session.get("pas"));
        assertEquals("game-x", session.get("pro"));
        assertEquals("ad/net", session.get("rso"));
        assertEquals("partner", session.get("rso_desc"));
        assertEquals("gas", session.get("dty"));
        assertEquals("game", session.get("session_type"));
        assertEquals("g7", session.get("gam"));
        assertEquals("zone3", session.get("gse"));
        assertEquals("42", session.get("yyuid"));
        assertEquals(CommonInfo.mid, session.get("mid"));
        assertEquals("mobile", session.get("net_type"));
    }

    @Test
    public void resetSessionMakesANewSessionId() throws Exception {
        String before = CommonInfo.sessionId;
        // resetSession must both replace the session id and save a startup row that carries the
        // new id.
        YYReportAgent.resetSession(ctx);

        assertNotEquals(before, CommonInfo.sessionId);
        awaitSaved("startup");
        flushAndWait();
        assertEquals(CommonInfo.sessionId, awaitUpload("startup").get("session_id"));
    }

    @Test
    public void disabledReportingDropsEventsAndLifecycleCalls() throws Exception {
        YYReportAgent.setReportEnable(false);
        YYReportAgent.onStartReport(ctx);
        YYReportAgent.onEvent(ctx, "off", null);
        YYReportAgent.onEventBegin(ctx, "off");
        YYReportAgent.onEventEnd(ctx, "off", null);
        YYReportAgent.onEndReport(ctx);

        // Half a second for any asynchronous work; empty rows and no server records prove every
        // call above was dropped.
        Thread.sleep(500);
        assertTrue(rows().isEmpty());
        assertTrue(server.records().isEmpty());
    }

    @Test
    public void debugModeLogsAndWritesEventTxt() throws Exception {
        // Reads the private static REPOSITORY folder by reflection to find event.txt; the file is
        // deleted first so text from an earlier test can't satisfy the checks.
        Field downloads = EventPersistManager.class.getDeclaredField("REPOSITORY");
        downloads.setAccessible(true);
        File eventTxt = new File((File) downloads.get(null), "event.txt");
        eventTxt.delete();
        YYReportAgent.onEvent(ctx, "quiet", null);
        awaitRow("quiet");
        // Before debug mode an event is stored but nothing is logged under the YYReport tag.
        assertTrue(ShadowLog.getLogsForTag("YYReport").isEmpty());

        YYReportAgent.setDebugMode(true);
        YYReportAgent.onEvent(ctx, "loud", "debugged", new ExtraInfo("k", "v"));
        awaitRow("loud");
        // The row can appear before event.txt is written, so this short wait lets the file catch
        // up.
        Thread.sleep(200);

        String text = new String(Files.readAllBytes(eventTxt.toPath()), "UTF-8");
        // "EventValue: v" is the value of the extra ("k", "v"); the quiet event, stored before
        // debug mode, must be absent.
        assertTrue(text, text.contains("EventId: loud") && text.contains("EventValue: v"));
        assertFalse(text.contains("EventId: quiet"));
        assertFalse(ShadowLog.getLogsForTag("YYReport").isEmpty());
    }
}
