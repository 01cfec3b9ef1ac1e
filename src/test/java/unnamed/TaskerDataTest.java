/*
 * Builds profiles through addProfile(), which fills TaskerData with one context of each kind, an
 * anonymous enter task and a named exit task, Tidy. It then sends the store through each way it is
 * saved or moved: the autobackup file, a user backup on external storage, a bundle, and profile
 * and task export files. assertSameProfile and assertSameEnterTask compare what comes back, both
 * as XML and value by value. The later tests reuse the same fixture to check copying, deleting,
 * renaming, tab moves and sorting, where named tasks are shared and anonymous ones belong to one
 * profile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data store: a profile of six contexts with enter and exit tasks, kept in TaskerData, written
 * to and read back from the autobackup and a user backup, exported and imported as a profile and
 * as a task, and the store operations the profile and task lists use.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerDataTest {

	private Context ctx;
	private TaskerData data;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		// External storage is reported as mounted, so exportToSd and readSD can reach their files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		Bootstrap.initStatics(ctx, "test");
		data = new TaskerData(ctx);
	}

	/**
	 * Builds a raw set for setSets and for comparisons against the getters.
	 */
	private static Set set(Integer... v) { return new HashSet(Arrays.asList(v)); }

	/** A profile "Work" of all six context kinds, an anonymous enter task and an exit task "Tidy". */
	private TaskerProfile addProfile(String name, int tab) {
		// Each call adds a new profile, but a second call finds Tidy by name and reuses it, so all
		// profiles share one exit task.
		TaskerProfile p = data.newProfile();
		p.setName(name);
		p.setTab(tab);
		AppContext app = new AppContext();
		app.addApp("com.mail", "com.mail.Inbox", "Mail");
		p.putContext(app);
		TimeContext time = new TimeContext();
		time.setFrom(22, 0);
		time.setTo(2, 30);
		p.putContext(time);
		DayContext day = new DayContext();
		// Months 0 and 11 are January and December, and weekdays 2 and 6 are Monday and Friday in
		// Calendar numbering; day 15 is the day of the month.
		day.setSets(set(0, 11), set(2, 6), set(15));
		p.putContext(day);
		LocationContext loc = new LocationContext();
		loc.setLatitude(51.5);
		loc.setLongitude(-0.125);
		loc.setRadius(300f);
		p.putContext(loc);
		TaskerStateContext state = new TaskerStateContext(140);
		state.setIntArg(0, 20);
		state.setIntArg(1, 80);
		state.setInverted(true);
		p.putContext(state);
		EventContext ev = new EventContext(0x1cd);
		ev.setComponentArg(0, "com.mail", "com.mail.Inbox", "Mail");
		ev.setStringArg(1, "New*");
		p.putContext(ev);

		Task enter = data.createMacro();
		Action flash = new Action(548);
		// The text holds <, > and &, so the round trips below prove that XML escaping works.
		flash.setArgString(0, "hello <world> & co");
		flash.setArgBoolean(1, true);
		// The condition on this action, op 5 with %X against 1, must survive every round trip.
		flash.setOp(5);
		flash.setLhsRhs("%X", "1");
		enter.addAction(flash);
		Action wait = new Action(30);
		wait.setArgNumber(1, 5);
		enter.addAction(wait);
		// This action and the next both name Tidy, and renameTask must rewrite both.
		Action run = new Action(130);
		run.setArgString(0, "Tidy");
		enter.addAction(run);
		Action popup = new Action(560);
		popup.setArgString(1, "Tidy");
		enter.addAction(popup);
		data.addMacro(enter);
		// Slot 0 holds the enter task id and slot 1 the exit task id.
		p.setMid(0, enter.getId());

		Task exit = data.getMacroByName("Tidy");
		if (exit == null) {
			exit = data.createMacro();
			exit.setName("Tidy");
			exit.addAction(new Action(137));
			data.addMacro(exit);
		}
		p.setMid(1, exit.getId());
		data.addProfile(p);
		return p;
	}

	private static String xml(TaskerData d) { return d.toBundle(0).toXmlString(); }

	private static void assertSameProfile(TaskerProfile want, TaskerProfile got) {
		assertEquals(want.getName(), got.getName());
		assertEquals(6, got.getContextCount());
		assertEquals(want.toBundle(2).toXmlString(), got.toBundle(2).toXmlString());
		// findContextType takes the kind, as the casts show: 1 time, 2 day, 3 location, 4 state, 6
		// event.
		DayContext day = (DayContext) got.findContextType(2);
		assertEquals(set(2, 6), day.getWeekdays());
		assertEquals(set(0, 11), day.getMonths());
		assertEquals(22, ((TimeContext) got.findContextType(1)).getFromHour());
		assertEquals(300f, ((LocationContext) got.findContextType(3)).getRadius(), 0f);
		TaskerStateContext state = (TaskerStateContext) got.findContextType(4);
		assertTrue(state.isInverted());
		assertEquals(80, state.getIntArg(1).getValue());
		assertEquals("New*", ((EventContext) got.findContextType(6)).getStringArg(1).getValue());
	}

	private static void assertSameEnterTask(Task got) {
		assertEquals(4, got.getActionCount());
		Action flash = got.getAction(0);
		assertEquals("hello <world> & co", flash.getStringArg(0).getValue());
		assertTrue(flash.getBoolArg(1).isOn());
		assertEquals(5, flash.getOp());
		assertEquals("%X", flash.getLhs());
		assertEquals(5, got.getAction(1).getNumberArg(1).getValue());
	}

	@Test
	public void autobackupKeepsProfileAndTasks() {
		TaskerProfile p = addProfile("Work", 0);
		// Writing the autobackup clears the dirty flag.
		assertTrue(data.verifyServer(ctx, "autobackup.xml", true));
		assertFalse(data.isDirty());

		TaskerData back = new TaskerData(ctx);
		assertTrue(back.readDevice(ctx, "autobackup.xml"));
		// The whole store reads back to the same XML.
		assertEquals(xml(data), xml(back));
		assertSameProfile(p, back.getProfileById(p.getId()));
		assertSameEnterTask(back.getMacroById(p.getMid(0)));
		assertEquals(p.getMid(1), back.getMacroByName("Tidy").getId());
		// checkIntegrity(false) only checks; with true it also repairs, as the delete test shows.
		assertTrue(back.checkIntegrity(false));
	}

	@Test
	public void userBackupKeepsPrivateArgsAndRunLimit() {
		TaskerProfile p = addProfile("Work", 0);
		Action call = new Action(90);
		call.setArgString(0, "5551234");
		data.getMacroById(p.getMid(0)).addAction(call);
		// The run limit and a count of 3 are set before export and cleared after it, so the values
		// read back can only come from the file.
		p.persistLimit(true);
		p.setRunCount(3);
		// The phone number in the added action must not appear as plain text in the file written
		// with flag 4, yet it must read back below.
		assertTrue(data.exportToSd("Tasker", "userbackup.xml", 4));
		String written = TaskerUtils.readFile(new File(Environment.getExternalStorageDirectory(), "Tasker/userbackup.xml"));
		assertFalse("a phone number is stored in the clear", written.contains("5551234"));

		p.disableLimit();
		p.resetRepeats();
		TaskerData back = new TaskerData(ctx);
		assertTrue(back.readSD("Tasker", "userbackup.xml", true));
		TaskerProfile bp = back.getProfileById(p.getId());
		assertSameProfile(p, bp);
		assertTrue(bp.isLimited());
		assertEquals(3, bp.getRunCount());
		Task enter = back.getMacroById(p.getMid(0));
		// The added call action is the fifth, at index 4.
		assertEquals("5551234", enter.getAction(4).getStringArg(0).getValue());
		assertFalse(back.readSD("Tasker", "nothing.xml", true));
		// With true a missing file counts as a failure. With false it is accepted, and the data
		// already loaded is kept.
		assertTrue("a missing backup leaves the data", back.readSD("Tasker", "nothing.xml", false));
		assertEquals(1, back.countProfiles());
	}

	@Test
	public void bundleHandOverAfterFailedImport() {
		TaskerProfile p = addProfile("Work", 0);
		File bad = new File(Environment.getExternalStorageDirectory(), "Tasker/bad.prf.xml");
		bad.getParentFile().mkdirs();
		// The mismatched tags make the file unreadable, so importProfile reports the read error.
		TaskerUtils.writeTextFile("<class cl=\"TaskerData\" sr=\"\"><x></y></class>", bad, false);
		assertEquals(R.string.err_profile_import_failed_read_data, data.importProfile(bad, 0).errorId);

		// as the task editor hands the store back to the profile list
		TaskerData back = new TaskerData(ctx);
		// After the failed import, the store still converts to a bundle and back without loss.
		back.fromBundle("Tasker/B", data.toBundle(0).getBundleData());
		assertEquals(xml(data), xml(back));
		assertSameProfile(p, back.getProfileById(p.getId()));
	}

	@Test
	public void profileExportImportsUnderFreshId() {
		TaskerProfile p = addProfile("Work", 0);
		// as Tasker's profile export does: a store of the profile and its tasks, written with flag 2
		TaskerData ds2 = new TaskerData(ctx);
		for (int j = 0; j < 2; j++)
			ds2.addMacro(data.getMacroById(p.getMid(j)));
		ds2.addProfile(p);
		File dir = new File(Environment.getExternalStorageDirectory(), "Tasker/profiles");
		assertTrue(ds2.exportToSd(TaskerUtils.stripExternalStoragePath(dir.toString()), "Work.prf.xml", 2));

		// Tidy's id before the import; the imported profile must point at this id rather than at a
		// copy.
		int tasksBefore = data.getMacroByName("Tidy").getId();
		ProfileImportResult r = data.importProfile(new File(dir, "Work.prf.xml"), 0);
		assertEquals(-1, r.errorId);
		TaskerProfile ip = r.profile;
		// The import gets a new profile id. Placed in tab 0 after Work, it takes tab position 1.
		assertNotEquals(p.getId(), ip.getId());
		assertEquals(ip, data.getProfileById(ip.getId()));
		assertEquals(2, data.countProfiles());
		assertEquals(1, ip.getTabPosition());
		assertEquals(p.describeContexts(ctx.getResources(), false, true, true), ip.describeContexts(ctx.getResources(), false, true, true));
		assertEquals("the named exit task is shared", tasksBefore, ip.getMid(1));
		// The anonymous enter task is copied under a new id.
		assertNotEquals(p.getMid(0), ip.getMid(0));
		assertSameEnterTask(data.getMacroById(ip.getMid(0)));
		assertTrue(data.checkIntegrity(false));

		// A missing file gives the same read error as a broken one.
		assertEquals(R.string.err_profile_import_failed_read_data, data.importProfile(new File(dir, "None.prf.xml"), 0).errorId);
	}

	@Test
	public void taskExportImportsOnlyUnderFreeName() {
		TaskerProfile p = addProfile("Work", 0);
		Task tidy = data.getMacroById(p.getMid(1));
		tidy.addAction(new Action(548));
		// as the task editor's export does
		File file = new File(Environment.getExternalStorageDirectory(), "Tidy.tsk.xml");
		// Written with flag 0, the task file holds Tidy with its two actions.
		assertTrue(TaskerUtils.writeTextFile(tidy.toBundle(0).toXmlString(), file, false));

		// importTask returns the new task id and an error id, with -1 meaning none. Tidy already
		// exists here, so no id is given.
		int[] clash = data.importTask(file);
		assertEquals(-1, clash[0]);
		assertEquals(R.string.err_task_import_name_exists, clash[1]);

		TaskerData other = new TaskerData(ctx);
		int[] r = other.importTask(file);
		assertEquals(-1, r[1]);
		Task t = other.getMacroByName("Tidy");
		assertEquals(r[0], t.getId());
		// In an empty store the task gets its own id; apart from the id element, the XML is the
		// same.
		assertEquals(tidy.toBundle(0).toXmlString().replace("<id>" + tidy.getId(), "<id>" + t.getId()), t.toBundle(0).toXmlString());

		File bad = new File(Environment.getExternalStorageDirectory(), "bad.tsk.xml");
		TaskerUtils.writeTextFile("<class cl=\"Task\" sr=\"\"><id>1</x></class>", bad, false);
		assertEquals(R.string.err_task_import_bad_packed_data, other.importTask(bad)[1]);
		// the failed import spoils no later parse, and writing a parsed task leaves it whole
		PackedObject po = new PackedObject(TaskerUtils.readFile(file));
		String once = po.toXmlString();
		assertEquals("Task", po.getClassName());
		assertEquals(once, po.toXmlString());
		// The action 137 plus the added 548 make two actions.
		assertEquals(2, new Task(po).getActionCount());
	}

	@Test
	public void cloneKeepsNamedTaskAndCopiesAnonymousOne() {
		TaskerProfile p = addProfile("Work", 0);
		TaskerProfile q = addProfile("Home", 0);
		// copyProfile shares the named exit task but gives the anonymous enter task a copy with a
		// new id.
		TaskerProfile c = data.copyProfile(p, true);
		assertEquals(6, c.getContextCount());
		assertEquals(p.getMid(1), c.getMid(1));
		assertNotEquals(p.getMid(0), c.getMid(0));
		assertSameEnterTask(data.getMacroById(c.getMid(0)));
		// The copy takes tab position 1, pushing Home from 1 to 2.
		assertEquals("the copy goes right after the original", 1, c.getTabPosition());
		assertEquals(2, q.getTabPosition());

		// copyKeepingContext keeps only the context of kind 2 and no enter task, so slot 0 holds
		// -1.
		TaskerProfile k = data.copyKeepingContext(p, 2);
		assertEquals(1, k.getContextCount());
		assertEquals(-1, k.getMid(0));
	}

	@Test
	public void deleteDropsAnonymousTasksAndClosesTabGap() {
		TaskerProfile p = addProfile("Work", 0);
		TaskerProfile q = addProfile("Home", 0);
		int enter = p.getMid(0);
		// Deleting Work removes its anonymous enter task. Tidy stays because Home still uses it,
		// and Home moves from position 1 to 0.
		data.deleteProfile(p.getId());
		assertNull(data.getProfileById(p.getId()));
		assertNull(data.getMacroById(enter));
		assertNotNull(data.getMacroByName("Tidy"));
		assertEquals(0, q.getTabPosition());
		assertEquals(0, q.getFlatPosition());

		// Removing Tidy everywhere clears Home's exit slot and drops the Tidy alias.
		data.removeMacroEverywhere(q.getMid(1));
		assertFalse(q.hasMid(1));
		assertFalse(data.hasAlias("Tidy"));

		// a task renamed after it was added leaves its old alias behind when removed
		Task old = data.createMacro();
		old.setName("Old");
		data.addMacro(old);
		old.setName("New");
		data.removeMacroEverywhere(old.getId());
		// The store still holds the alias Old for a removed task, so the check-only call fails;
		// the repairing call then drops it.
		assertFalse(data.checkIntegrity(false));
		data.checkIntegrity(true);
		assertFalse(data.hasAlias("Old"));
		assertTrue(data.checkIntegrity(false));
	}

	@Test
	public void renameTaskRewritesEveryReference() {
		TaskerProfile p = addProfile("Work", 0);
		Task enter = data.getMacroById(p.getMid(0));
		// renameTask returns 2, one for each action that named Tidy: arg 0 of action 2 and arg 1
		// of action 3. Arg 0 of action 3 stays empty.
		assertEquals(2, data.renameTask(data.getMacroByName("Tidy"), "Clean"));
		assertEquals("Clean", enter.getAction(2).getStringArg(0).getValue());
		assertEquals("Clean", enter.getAction(3).getStringArg(1).getValue());
		assertEquals("", enter.getAction(3).getStringArg(0).getValue());
		assertNull(data.getMacroByName("Tidy"));
		assertEquals(p.getMid(1), data.getMacroByName("Clean").getId());
	}

	@Test
	public void moveBetweenTabsAndSort() {
		TaskerProfile a = addProfile("Beta", 0);
		TaskerProfile b = addProfile("alpha", 0);
		TaskerProfile c = addProfile("Gamma", 1);
		// Gamma loses its event context; this is what puts it first under mode 6 below.
		c.removeContextType(6);
		// Moving tab 0 into tab 1 puts Beta and alpha after Gamma, at positions 1 and 2 in either
		// order.
		data.moveProfilesToTab(0, 1);
		assertEquals(1, a.getTab());
		assertEquals(1, b.getTab());
		assertEquals(0, c.getTabPosition());
		assertEquals(set(1, 2), set(a.getTabPosition(), b.getTabPosition()));
		assertTrue(data.checkTabOrder(1));

		// Mode 7 with tab 1 lists that tab by position, and tab 0 is empty after the move.
		List byPos = data.getSortedProfiles(ctx.getResources(), 7, 1);
		assertEquals(c, byPos.get(0));
		assertEquals(3, byPos.size());
		// Mode 4 sorts by name without regard to case: alpha, Beta, Gamma.
		List byName = data.getSortedProfiles(ctx.getResources(), 4, 99);
		assertEquals(Arrays.asList(b, a, c), byName);
		assertEquals(c, data.getSortedProfiles(ctx.getResources(), 6, 99).get(0));
		assertEquals(0, data.getSortedProfiles(ctx.getResources(), 7, 0).size());

		// by their day contexts, A to Z like the other context types
		((DayContext) a.findContextType(2)).setSets(set(), set(4), set());
		((DayContext) b.findContextType(2)).setSets(set(), set(6), set());
		((DayContext) c.findContextType(2)).setSets(set(), set(2), set());
		// Weekdays 4, 6 and 2 read as Wed, Fri and Mon. Sorted A to Z that is Fri, Mon, Wed, so
		// alpha, Gamma, Beta.
		assertEquals(Arrays.asList(b, c, a), data.sortProfilesBy(null, 2));
	}
}
