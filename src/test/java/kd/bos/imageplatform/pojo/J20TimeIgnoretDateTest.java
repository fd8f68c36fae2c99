// J20：不含日期的时间值——由时钟构造、范围校验、上下午换算与先后顺序
package kd.bos.imageplatform.pojo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class J20TimeIgnoretDateTest {

    @Test
    void clockTimeKeepsTimeOfDayAndOrders() {
        // The calendar is set to 13:05:07 and then given 250 ms, so the value passed in carries a
        // millisecond part.
        Calendar clock = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 13, 5, 7);
        clock.set(Calendar.MILLISECOND, 250);
        TimeIgnoretDate fromClock = new TimeIgnoretDate(clock.getTime());
        // The expected value is the time of day in milliseconds: 13 × 3,600,000 + 5 × 60,000 + 7 ×
        // 1,000 + 250 = 47,107,250, and the calendar's date plays no part.
        assertEquals(47_107_250, fromClock.getTime());
        assertEquals(13, fromClock.getHour());
        assertEquals(5, fromClock.getMinute());
        assertEquals(7, fromClock.getSecond());

        TimeIgnoretDate whole = new TimeIgnoretDate(13, 5, 7);
        // Equality includes milliseconds, so 13:05:07 without the 250 ms differs from the clock
        // value, while the four-argument form with 250 matches it.
        assertNotEquals(whole, fromClock);
        assertEquals(fromClock, new TimeIgnoretDate(13, 5, 7, 250));
        assertTrue(fromClock.after(whole));
        assertTrue(whole.before(fromClock));
        // after is strict: two equal times give false.
        assertFalse(whole.after(new TimeIgnoretDate(13, 5, 7)));
        assertTrue(whole.compareTo(fromClock) < 0);
    }

    @Test
    void partsOutOfRangeAreRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new TimeIgnoretDate(24, 0, 0));
        // The refusal message ends with the rejected hour value.
        assertTrue(e.getMessage().endsWith("24"));
        assertThrows(IllegalArgumentException.class, () -> new TimeIgnoretDate(1, 60, 0));
        assertThrows(IllegalArgumentException.class, () -> new TimeIgnoretDate(1, 0, -1));
        // With an AM or PM marker the hour 0 is refused, although hour 12 is accepted in the next
        // test.
        assertThrows(IllegalArgumentException.class, () -> new TimeIgnoretDate(0, 0, 0, TimeIgnoretDate.AM));
        // A millisecond argument of 1500 is neither refused nor counted: the result equals the
        // whole-second 23:59:59.
        assertEquals(new TimeIgnoretDate(23, 59, 59).getTime(), new TimeIgnoretDate(23, 59, 59, 1500).getTime());
    }

    @Test
    void twelveHourClockMapsNoonAndMidnight() {
        // 12 AM maps to hour 0 and 12 PM stays 12, while 3 PM adds 12 to give 15.
        assertEquals(new TimeIgnoretDate(0, 30, 0), new TimeIgnoretDate(12, 30, 0, TimeIgnoretDate.AM));
        assertEquals(new TimeIgnoretDate(12, 30, 0), new TimeIgnoretDate(12, 30, 0, TimeIgnoretDate.PM));
        assertEquals(new TimeIgnoretDate(15, 0, 0), new TimeIgnoretDate(3, 0, 0, TimeIgnoretDate.PM));
        TimeIgnoretDate t = new TimeIgnoretDate(13, 5, 7, 250);
        t.setHour(9);
        // setHour changes only the hour: 9 × 3,600,000 + 300,000 + 7,000 + 250 = 32,707,250, so
        // minute, second and the 250 ms are kept.
        assertEquals(32_707_250, t.getTime());
    }
}
