/*
 * Checks that int_to_string_with_point writes a count of tenths as a decimal: 5 gives 0.5, 10
 * gives 1.0, 123 gives 12.3.
 */
package app.melon.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class string_utilTest {
    @Test
    public void point_goes_before_the_last_digit_with_a_zero_in_front_below_10() {
        assertEquals("0.5", string_util.int_to_string_with_point(5));
        assertEquals("1.0", string_util.int_to_string_with_point(10));
        assertEquals("12.3", string_util.int_to_string_with_point(123));
    }
}
