/*
 * Formats an int as a decimal string with one digit after the point, so 123 becomes "12.3" and 5
 * becomes "0.5".
 */
package app.melon.util;

public class string_util {
	public static String int_to_string_with_point(int i_value) {
        String str_value = String.valueOf(i_value);
        int i_len = str_value.length();

        // a single point is inserted before the last digit
        int i_added_len = 1;

        // Values under 10 get one more slot for a leading zero, which is written last, at index 0.
        char[] ca_new = new char[i_len + i_added_len + (i_value < 10 ? 1 : 0)];
        int i_write_i = ca_new.length - 1, i_count = 0;
        for (int i_read_i = i_len - 1; i_read_i >= 0; --i_read_i, i_write_i--) {
            ca_new[i_write_i] = str_value.charAt(i_read_i);
            if (++i_count == 1 && i_write_i - 1 >= 0) {
                --i_write_i;
                ca_new[i_write_i] = '.';
            }
        }
        if (i_value < 10) {
        	ca_new[0] = '0';
        }

        return new String(ca_new);
	}
}
