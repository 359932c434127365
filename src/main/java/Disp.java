import com.nttdocomo.ui.Graphics;

/**
 * The vrt and hrz method families pair up with identical parameter lists. The _free variants take
 * an explicit rectangle lx, ly, lw, lh where the other variants take none.
 */
public interface Disp {
	public void init();
	public void vrt(final Graphics gra, final String lin, final int l);
	public void vrt_large(final Graphics gra, final String lin, final int l, final boolean shock);
	public void vrt_wide(final Graphics gra, final String lin, final int l, final boolean shock);
	public void vrt_full(final Graphics gra, final String lin, final int l, final boolean shock);
	public void vrt_free(final Graphics gra, final int lx, final int ly, final int lw, final int lh, final String lin, final int l, final boolean shock);
	public void hrz(final Graphics gra, final String lin, final int l);
	public void hrz_large(final Graphics gra, final String lin, final int l, final boolean shock);
	public void hrz_wide(final Graphics gra, final String lin, final int l, final boolean shock);
	public void hrz_full(final Graphics gra, final String lin, final int l, final boolean shock);
	public void hrz_free(final Graphics gra, final int lx, final int ly, final int lw, final int lh, final String lin, final int l, final boolean shock);
	/**
	 * drawString and drawString2 share one signature, so callers can switch between them without
	 * other changes.
	 */
	public void drawString(final Graphics g, final int x, final int y, final String str, final int font, final int cid);
	public void drawString2(final Graphics g, final int x, final int y, final String str, final int font, final int cid);
}
