/*
 * Holds the magnifier settings and stores them as seven ints: a revision number, then six fields
 * in a fixed order. load must read in exactly the order save writes, and it reads the revision but
 * discards it.
 */
package zalvilix.lightmagnifier.glass;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MagOption {
	public int m_run_count = 0; 
	public int m_do_not_show_again = 0; 
	public int m_view_rotate = 90; 
	public int m_turn_on_flash = 0; 
	public int m_view_filter_mode = MagnifierActivi.FILTER_NONE; 
	public int m_view_zoom = 24; 
	
	final static int ms_revision = 1;

	
	/**
	 * The field initializers and reset_to_default hold the same defaults, so a change to one must
	 * be matched in the other.
	 */
	public MagOption() {
		reset_to_default();
	}
	
	public void reset_to_default() {
		m_run_count = 0; 
		m_do_not_show_again = 0; 
		m_view_rotate = 90; 
		m_turn_on_flash = 0; 
		m_view_filter_mode = MagnifierActivi.FILTER_NONE; 
		m_view_zoom = 24; 
	}
	
	
	public void save(DataOutputStream stream) {
		try {
			stream.writeInt(ms_revision); // 0. fixed revision
			stream.writeInt(m_run_count); // 1.
			stream.writeInt(m_do_not_show_again); // 2.
			stream.writeInt(m_view_rotate); // 3.
			stream.writeInt(m_turn_on_flash); // 4.
			stream.writeInt(m_view_filter_mode); // 5.
			stream.writeInt(m_view_zoom); // 6.
			
		} catch (IOException e) {
			// An I/O failure is only logged, so the stream may hold a partial record.
			Log.d("abcd", "MagOption save exception : " + e.getMessage());
		} 
	}
	
	
	public void load(DataInputStream stream) {
		try	{
			// If reading stops partway, fields already read keep their new values and the rest
			// keep their old ones.
			stream.readInt(); // 0. fixed revision
			m_run_count = stream.readInt(); // 1.
			m_do_not_show_again = stream.readInt(); // 2.
			m_view_rotate = stream.readInt(); // 3.
			m_turn_on_flash = stream.readInt(); // 4.
			m_view_filter_mode = stream.readInt(); // 5.
			m_view_zoom = stream.readInt(); // 6.
			
		} catch (IOException e) {
			Log.d("abcd", "MagOption load exception : " + e.getMessage());
		} 
	}
	
	
	public void init_from(MagOption option) {
		m_run_count = option.m_run_count;
		m_do_not_show_again = option.m_do_not_show_again;
		m_view_rotate = option.m_view_rotate;
		m_turn_on_flash = option.m_turn_on_flash;
		m_view_filter_mode = option.m_view_filter_mode;
		m_view_zoom = option.m_view_zoom;
	}

}
