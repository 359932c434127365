import com.nttdocomo.ui.Graphics;

/**
 * The vrt and hrz method families pair up with identical parameter lists. The _free variants take
 * an explicit rectangle x, y, w, h where the other variants take none.
 */
public interface Disp {
	public void init();
	public void vrt(final Graphics g, final String soft_str, final int speed);
	public void vrt_large(final Graphics g, final String soft_str, final int speed, final boolean hiFlag);
	public void vrt_wide(final Graphics g, final String soft_str, final int speed, final boolean hiFlag);
	public void vrt_full(final Graphics g, final String soft_str, final int speed, final boolean hiFlag);
	public void vrt_free(final Graphics g, final int x, final int y, final int w, final int h, final String soft_str, final int speed, final boolean hiFlag);
	public void hrz(final Graphics g, final String soft_str, final int speed);
	public void hrz_large(final Graphics g, final String soft_str, final int speed, final boolean hiFlag);
	public void hrz_wide(final Graphics g, final String soft_str, final int speed, final boolean hiFlag);
	public void hrz_full(final Graphics g, final String soft_str, final int speed, final boolean hiFlag);
	public void hrz_free(final Graphics g, final int x, final int y, final int w, final int h, final String soft_str, final int speed, final boolean hiFlag);
	/**
	 * drawString and drawString2 share one signature: background colour, text colour, text and
	 * position. drawString2 draws the text turned, for the vrt layouts.
	 */
	public void drawString(final Graphics g, final int bc, final int fc, final String str, final int x, final int y);
	public void drawString2(final Graphics g, final int bc, final int fc, final String str, final int x, final int y);
}
