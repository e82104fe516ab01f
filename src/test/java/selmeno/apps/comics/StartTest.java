/*
 * Covers what the activity holds right after start and how its settings persist. It checks the
 * default texts, sizes and flags, then a save-and-rebuild round trip through SaveDBSettings and a
 * second Robolectric activity, and finally DBAdapter's fallbacks for keys that are missing or
 * values that do not parse. Static fields such as sendMailpass and useMax are reset between saving
 * and loading, so only the loaded values can make the later asserts pass.
 */
package selmeno.apps.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import selmeno.apps.comics.util.Base64;

public class StartTest extends AppCase {
	@Test
	public void startShowsSquaresDefaultTextsAndHiddenEditor() {
		start();
		assertEquals(29, main.mainRenderer.Squares.size());
		assertEquals("Welcome", main.texts[0]);
		assertEquals("Start camera with PLAY button. Use menu on right and bottom left buttons for action.", main.texts[1]);
		assertEquals("BOOM!!!", main.texts[8]);
		assertEquals(100, main.itemsize[0]);
		assertFalse(main.showBalloon[0]);
		assertEquals(View.INVISIBLE, main.textsSV.getVisibility());
		assertFalse(ComicsCameraActivity.isText);
		assertEquals("1.0", ComicsCameraActivity.app_ver);
	}

	@Test
	public void settingsSurviveRestart() {
		start();
		main.texts[2] = "Hi there";
		main.itemx[1] = 40;
		main.itemy[1] = -30;
		main.itemsize[6] = 220;
		main.showBalloon[4] = true;
		ComicsCameraActivity.sendMailpass = "secret";
		ComicsCameraActivity.useMax = false;
		main.SaveDBSettings();
		// The password is stored Base64-encoded three times over, not as plain text.
		assertEquals(Base64.encode(Base64.encode(Base64.encode("secret"))), stored("sendmailpass"));

		ComicsCameraActivity.sendMailpass = "";
		ComicsCameraActivity.useMax = true;
		// Building a second activity with setup runs its own start, which loads the saved settings
		// into the new instance and into the statics.
		ComicsCameraActivity again = Robolectric.buildActivity(ComicsCameraActivity.class).setup().get();
		assertEquals("Hi there", again.texts[2]);
		assertEquals(40, again.itemx[1]);
		assertEquals(-30, again.itemy[1]);
		assertEquals(220, again.itemsize[6]);
		assertTrue(again.showBalloon[4]);
		assertEquals("secret", ComicsCameraActivity.sendMailpass);
		assertFalse(ComicsCameraActivity.useMax);
		// The bang's size folds into its scale as on the slider: 220 gives 200 - (300 - 220).
		assertEquals(120, Square.getButtonByName(again.mainRenderer.Squares, "bang").scale);
	}

	@Test
	public void settingsFallBackOnMissingOrNonNumericValues() {
		start();
		DBAdapter db = new DBAdapter(main).open();
		// A missing key gives the caller's default for ints and an empty string for plain values.
		assertEquals(7, db.getIntValue("nothing", 7));
		assertEquals("", db.getValue("nothing"));
		db.setValue("mode", "x1");
		// "x1" does not parse as a number, so the default 3 comes back instead of an error.
		assertEquals(3, db.getIntValue("mode", 3));
		db.setValue("usemax", "2");
		// A stored "2" reads as false despite the default true, so the default covers only a
		// missing key, not a present but unexpected value.
		assertFalse(db.getBoolValue("usemax", true));
		db.setBoolValue("usemax", true);
		assertTrue(db.getBoolValue("usemax", false));
		db.close();
		// A password that is not Base64 loads as "".
		main.SaveDBSettings();
		db = new DBAdapter(main).open();
		db.setValue("sendmailpass", "%%%");
		db.close();
		ComicsCameraActivity.sendMailpass = "old";
		// "%%%" holds no Base64 characters, so the decode fails and the load sets sendMailpass to
		// "" rather than keeping "old".
		main.LoadDBSettings();
		assertEquals("", ComicsCameraActivity.sendMailpass);
	}
}
