package yo.lib.mp.model.location.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MomentModelUtilTest {
    private static final long DAY = 20000L * 86400;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Host.getInstance().setContext(context);
        setClock("24");
    }

    private void setClock(String hours) {
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, hours);
    }

    private static MomentModel model(long rise, long set) {
        return new MomentModel(new MomentDay(new SunRiseSetTime(rise, set)));
    }

    private static long at(int hours, int minutes) {
        return DAY + hours * 3600L + minutes * 60L;
    }

    @Test
    public void formatsRiseSetAndLength() {
        MomentModel m = model(at(6, 30), at(18, 15));
        assertEquals("Sunrise 06:30", MomentModelUtil.formatSunrise(m));
        assertEquals("Sunset 18:15", MomentModelUtil.formatSunset(m));
        assertEquals("Day Length 11:45", MomentModelUtil.formatDayLength(m));
        setClock("12");
        assertEquals("Sunrise 6:30 AM", MomentModelUtil.formatSunrise(m));
        assertEquals("Sunset 6:15 PM", MomentModelUtil.formatSunset(m));
    }

    @Test
    public void dayLengthWrapsPastMidnight() {
        assertEquals("Day Length 8:00", MomentModelUtil.formatDayLength(model(at(20, 0), at(28, 0))));
    }

    @Test
    public void absentTimesAndMissingDay() {
        MomentModel m = model(0, at(18, 15));
        assertEquals("Sunrise absent", MomentModelUtil.formatSunrise(m));
        assertEquals("Day Length absent", MomentModelUtil.formatDayLength(m));
        assertEquals("Sunset absent", MomentModelUtil.formatSunset(model(at(6, 30), 0)));
        MomentModel none = new MomentModel(new MomentDay(null));
        assertThrows(IllegalStateException.class, () -> MomentModelUtil.formatSunrise(none));
        assertThrows(IllegalStateException.class, () -> MomentModelUtil.formatSunset(none));
        assertThrows(IllegalStateException.class, () -> MomentModelUtil.formatDayLength(none));
    }
}
