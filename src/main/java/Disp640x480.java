/*
 * Scales a source frame taken from the GUI's fb2 image onto the canvas in several layouts, each
 * with an optional one-line string. The vrt* methods compose in BaseImg, whose width and height
 * are swapped, and then draw it rotated left onto g. The hrz* methods draw unrotated, straight
 * onto g, except in mode 0 of the wide, full and free layouts, which compose in BaseImg2 first. In
 * every layout, mode picks where the string goes: a translucent band over the image, an opaque
 * band below it, or a rotated 32-pixel column at its right. Flip modes set on g and BaseImgG
 * persist between calls, so each method resets them before drawing, and init must run before the
 * first frame.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public class Disp640x480 implements Disp {

	// -------------------------------
	// Private Variables
	// -------------------------------

	/** GUIへの参照 */
	private final GBCanvas gui;

	/** Coreへの参照 */
	private final GBCore core;

	/** メイン画面のイメージ */
	private Image img = null;

	/** 表示用バッファイメージ */
	private Image BaseImg = null;

	/** 表示用バッファイメージ */
	private Image BaseImg2 = null;

	/** 表示用バッファイメージ */
	private Image StrImg = null;
	
	/**	画面転送用グラフィクス	*/
	private Graphics imgG = null;

	/** 表示用バッファグラフィクス */
	private Graphics BaseImgG = null;

	/** 表示用バッファグラフィクス */
	private Graphics BaseImg2G = null;

	/** 文字列用バッファグラフィクス */
	private Graphics StrImgG = null;

	/** 画面の幅 */
	private int w;
	/** 画面の高さ */
	private int h;
	
	/** 文字列表示領域の高さ	*/
	private final int HEIGHT_LINE = Font.getDefaultFont().getHeight() + 10;
	/**	ベースライン	*/
	private final int BASE_LINE = 6 + Font.getDefaultFont().getAscent();

	/**
	 * Allocates the offscreen buffers once, using the canvas's getWidth()/getHeight(); every frame
	 * reuses them. StrImg is as wide as the canvas and 32 pixels tall, which is the band height
	 * every layout in this class reserves for the string.
	 */
	Disp640x480(GBCanvas gui, GBCore core) {
		this.gui = gui;
		this.core = core;
		// 表示用イメージ
		img = this.gui.fb2;
		// 表示用バッファイメージ（縦横を入れ替えたサイズ）
		BaseImg = Image.createImage(this.gui.getHeight(), this.gui.getWidth());
		// The graphics contexts are kept in fields so each frame reuses them, along with their
		// colour and flip state.
		BaseImgG = BaseImg.getGraphics();
		// 表示用バッファイメージ
		BaseImg2 = Image.createImage(this.gui.getWidth(), this.gui.getHeight());
		BaseImg2G = BaseImg2.getGraphics();
		// バナー表示用イメージ
		StrImg = Image.createImage(this.gui.getWidth(), 32);
		StrImgG = StrImg.getGraphics();
	}
	
	/**
	 * Every layout computes its positions from w and h. Until this runs both are 0, so the
	 * centring offsets go negative. The full clears of BaseImg and BaseImg2 cover the whole buffer
	 * only while w and h match the sizes the constructor used.
	 */
	public void init() {
		w = this.gui.width;
		h = this.gui.height;
	}
	
	/** 
	 * 縦画面の描画 
	 */
	@Override
	public void vrt(Graphics g, String str, int mode) {
		// 背景をクリア
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		// BaseImg is rotated at the end, so inside it h is the horizontal extent and w the
		// vertical one; every vrt method uses this convention.
		BaseImgG.fillRect(0, 0, h, w);
		// A previous mode-2 call leaves BaseImgG in FLIP_ROTATE_LEFT. Without this reset the frame
		// would be drawn rotated inside the buffer.
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);
		// 画像を2倍で描画
		BaseImgG.drawScaledImage(img, ( h - 320 )/2, ( w - 320 )/2, 320, 288, 0, 0, 160, 144);
		// The layout box is 320 by 320: 288 rows of 2x image plus a 32-row band. With w=640 and
		// h=480 the image sits at (80,160) and the band starts at y=448. Modes 0 and 1 both use
		// the band below the image here, and unknown modes draw no text.
		switch(mode) {
		case 0:
		case 1:
			if(str != null) {
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				BaseImgG.fillRect(0, ( w - 320 ) / 2 + 288, w, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// The +8 insets the text from the image's left edge. BASE_LINE puts the baseline 6
				// pixels plus the font ascent below the band's top.
				BaseImgG.drawString(str, ( h - 320 ) / 2 + 8, ( w - 320 ) / 2 + 288 + BASE_LINE);
				str = null;
			}
			break;
		// 文字列を回転して横に表示
		case 2:
			if(str != null) {
				// The string is first painted upright into StrImg, then copied in rotated.
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// Once the strip is rotated, its x axis runs up the column, so this offset is
				// measured from the buffer's bottom. The image's lower edge is (w-320)/2+32 above
				// that bottom (192 for w=640), so +40 starts the text 8 pixels above the image.
				StrImgG.drawString(str, ( w - 320 ) / 2 + 40, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// Copies a w-by-32 region of the strip with rotation, making a 32-wide column that
				// starts just right of the 320-wide image.
				BaseImgG.drawImage(StrImg, ( h - 320 ) / 2 + 320, 0, 0, 0, w, 32);
				str = null;
			}
			break;
		default:
			break;
		}
		// The whole portrait buffer reaches the canvas in one rotated blit. g is left in
		// FLIP_ROTATE_LEFT, which is why every hrz method and drawString reset it.
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0, 0);
	}

	/** 
	 * 縦画面の大画面描画 
	 */
	@Override
	public void vrt_large(Graphics g, String str, int mode, boolean smooth) {
		// 背景をクリア
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		BaseImgG.fillRect(0, 0, h, w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);
		// 画像を拡大します
		switch(mode) {
		case 0:
		case 1:
			// smooth reads a 240x216 source region instead of 160x144, so both paths fill the same
			// target; the plain path is 3x in each direction (480/160, 432/144).
			if(smooth) {
				// The box is 480 by 464: 432 image rows plus the 32-row band. With w=640 and
				// h=480: x=0, y=88, and the band starts at 520.
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 464 ) / 2, 480, 432, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 464 ) / 2, 480, 432, 0, 0, 160, 144);
			}
			// 画像の下に文字列表示
			if(str != null) {
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				BaseImgG.fillRect(0, ( w - 464 ) / 2 + 432, w, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(str, ( h - 480 ) / 2 + 8, ( w - 464 ) / 2 + 432 + BASE_LINE);
				str = null;
			}
			break;
		// Mode 2 narrows the image to 448 columns, which leaves the last 32 columns of the
		// 480-wide box for the rotated column.
		case 2:
			if(smooth) {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 464 ) / 2, 448, 432, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 464 ) / 2, 448, 432, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// As in vrt, +40 over the (w-464)/2 margin lands 8 pixels above the image's lower
				// edge once rotated.
				StrImgG.drawString(str, ( w - 464 ) / 2 + 40, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				BaseImgG.drawImage(StrImg, ( h - 480 ) / 2 + 448, 0, 0, 0, w, 32);
				str = null;
			}
			break;
		// Unknown modes draw the same image as modes 0 and 1, but never the string.
		default:
			if(smooth) {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 464 ) / 2, 480, 432, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 464 ) / 2, 480, 432, 0, 0, 160, 144);
			}
			break;
		}
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0, 0);
	}

	/** 
	 * 縦画面の横長描画 
	 */
	@Override
	public void vrt_wide(Graphics g, String str, int mode, boolean smooth) {
		// 背景をクリア
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		BaseImgG.fillRect(0, 0, h, w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);
		// 画像を拡大します
		switch(mode) {
		// Mode 0 fills the whole 480x640 box with the image and lays the band over its last 32
		// rows.
		case 0:
			if(smooth) {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 480, 640, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 480, 640, 0, 0, 160, 144);
			}
			// 半透明の帯に文字列表示
			if(str != null) {
				// Alpha 170 makes the band translucent, so the image rows under it stay faintly
				// visible.
				BaseImgG.setColor(Graphics.getColorOfRGB(0, 0, 0,170));
				// The band spans the buffer's full horizontal extent h. With w=640 it starts at
				// y=608.
				BaseImgG.fillRect(0, ( w - 640 ) / 2 + 608, h, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// Here the text is inset 8 pixels from the buffer's edge, not from the image's
				// edge.
				BaseImgG.drawString(str, 8, ( w - 640 ) / 2 + 608 + BASE_LINE);
				str = null;
			}
			break;
		// Mode 1 shrinks the image to 608 rows, so the opaque band sits beneath it instead of over
		// it.
		case 1:
			if(smooth) {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 480, 608, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 480, 608, 0, 0, 160, 144);
			}
			// 画像の下に文字列表示
			if(str != null) {
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				BaseImgG.fillRect(0, ( w - 640 ) / 2 + 608, h, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(str, 8, ( w - 640 ) / 2 + 608 + BASE_LINE);
				str = null;
			}
			break;
		// Mode 2 narrows the image to 448 columns and places the column at offset 448, inside the
		// 480-wide box.
		case 2:
			if(smooth) {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 448, 640, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 448, 640, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// The image's lower edge is (w-640)/2 above the buffer's bottom, so adding 8
				// starts the rotated text 8 pixels above it.
				StrImgG.drawString(str, ( w - 640 ) / 2 + 8, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				BaseImgG.drawImage(StrImg, ( h - 480 ) / 2 + 448, 0, 0, 0, w, 32);
				str = null;
			}
			break;
		default:
			if(smooth) {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 480, 640, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, ( h - 480 ) / 2, ( w - 640 ) / 2, 480, 640, 0, 0, 160, 144);
			}
			break;
		}
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0, 0);
	}

	/** 
	 * 縦画面のフル描画 
	 */
	@Override
	public void vrt_full(Graphics g, String str, int mode, boolean smooth) {
		// 背景をクリア
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		BaseImgG.fillRect(0, 0, h, w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);
		// 画像を拡大します
		switch(mode) {
		// Mode 0 stretches the source over the whole buffer. The band overlays the last 32 rows,
		// from y=w-32.
		case 0:
			if(smooth) {
				BaseImgG.drawScaledImage(img, 0, 0, h, w, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, 0, 0, 480, w, 0, 0, 160, 144);				
			}
			// 半透明の帯に文字列表示
			if(str != null) {
				BaseImgG.setColor(Graphics.getColorOfRGB(0, 0, 0,170));
				BaseImgG.fillRect(0, w - 32, h, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(str, 8, w - 32 + BASE_LINE);
				str = null;
			}
			break;
		case 1:
			if(smooth) {
				// Mode 1 leaves the bottom 32 rows free, so the translucent band falls on the
				// black background cleared above.
				BaseImgG.drawScaledImage(img, 0, 0, h, w - 32, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, 0, 0, h, w - 32, 0, 0, 160, 144);
			}
			// 画像の下に文字列表示
			if(str != null) {
				BaseImgG.setColor(Graphics.getColorOfRGB(0, 0, 0,170));
				BaseImgG.fillRect(0, w - 32, h, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(str, 8, w - 32 + BASE_LINE);
				str = null;
			}
			break;
		case 2:
			if(smooth) {
				// Mode 2 leaves the rightmost 32 columns free for the rotated strip placed at
				// h-32.
				BaseImgG.drawScaledImage(img, 0, 0, h - 32, w, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, 0, 0, h - 32, w, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// The image reaches the buffer's bottom, so an offset of 8 starts the rotated text
				// 8 pixels above its lower edge.
				StrImgG.drawString(str, 8, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				BaseImgG.drawImage(StrImg, h - 32, 0, 0, 0, w, 32);
				str = null;
			}
			break;
		default:
			if(smooth) {
				BaseImgG.drawScaledImage(img, 0, 0, h, w, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, 0, 0, h, w, 0, 0, 160, 144);
			}
			break;
		}
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0, 0);
	}

	/** 
	 * 縦画面のフリーサイズ描画 
	 */
	public void vrt_free(Graphics g, int x, int y, int width, int height, String str,  int mode, boolean smooth) {
		// 背景をクリア
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		// x, y, width and height are given in BaseImg's upright coordinates, before the final
		// rotation.
		BaseImgG.fillRect(0, 0, h, w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);
		// 画像を拡大します
		switch(mode) {
		case 0:
			if(smooth) {
				BaseImgG.drawScaledImage(img, x, y, width, height, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, x, y, width, height, 0, 0, 160, 144);
			}
			// 文字列表示
			if(str != null) {
				BaseImgG.setColor(Graphics.getColorOfRGB(0, 0, 0,170));
				// The band always spans the full buffer width h, whatever width the caller gave;
				// only its vertical position follows the rectangle.
				BaseImgG.fillRect(0, y + height - 32, h, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(str, x + 8, y + height - 32 + BASE_LINE);
				str = null;
			}
			break;
		case 1:
			if(smooth) {
				BaseImgG.drawScaledImage(img, x, y, width, height - 32, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, x, y, width, height - 32, 0, 0, 160, 144);				
			}
			// 画像の下に文字列表示
			if(str != null) {
				BaseImgG.setColor(Graphics.getColorOfRGB(0, 0, 0,170));
				BaseImgG.fillRect(0, y + height - 32, h, 32);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(str, x + 8, y + height - 32 + BASE_LINE);
				str = null;
			}
			break;
		case 2:
			if(smooth) {
				// The image is narrowed by 32 so that the rotated column fits inside the caller's
				// rectangle.
				BaseImgG.drawScaledImage(img, x, y, width - 32, height, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, x, y, width - 32, height, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// w - y - height is the gap between the rectangle's lower edge and the buffer's
				// bottom. For example, y=100, height=400 and w=640 give 140, so the text starts at
				// 148, which is 8 pixels above the image.
				StrImgG.drawString(str, w - y - height + 8, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The column occupies the last 32 columns of the rectangle, at x+width-32.
				BaseImgG.drawImage(StrImg, x + width - 32, 0, 0, 0, w, 32);
				str = null;
			}
			break;
		default:
			if(smooth) {
				BaseImgG.drawScaledImage(img, x, y, width, height, 0, 0, 240, 216);
			}
			else {
				BaseImgG.drawScaledImage(img, x, y, width, height, 0, 0, 160, 144);
			}
			break;
		}
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0, 0);
	}

	/** 
	 * 横画面の描画 
	 */
	@Override
	public void hrz(Graphics g, String str, int mode) {
		// The vrt methods and any mode-2 call leave g rotated. Nothing clears g here, so pixels
		// outside the drawn areas keep their previous contents.
		g.setFlipMode(Graphics.FLIP_NONE);
		// With no rotation, w is horizontal and h vertical. With w=640 and h=480 the 320x288 image
		// lands at (160,80).
		g.drawScaledImage(img, (w - 320) / 2, (h - 320) / 2, 320, 288, 0, 0, 160, 144);
		switch(mode) {
		case 0:
		case 1:
			// 画像の下に文字列表示
			if(str != null) {
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, ( h - 320 ) / 2 + 288, h, 32);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// The text starts 8 pixels right of the image, on the band just below its 288
				// rows.
				g.drawString(str, ( w - 320 ) / 2 + 8, ( h - 320 ) / 2 + 288 + BASE_LINE);
				str = null;
			}
			break;
		case 2:
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				// The strip is filled h long because, once rotated, its length runs along the
				// canvas height.
				StrImgG.fillRect(0, 0, h, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// As in vrt, +40 over the (h-320)/2 margin starts the text 8 pixels above the
				// image's lower edge.
				StrImgG.drawString(str, ( h - 320 ) / 2 + 40, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The rotated column sits just right of the 320-wide image.
				g.drawImage(StrImg, ( w - 320 ) / 2 + 320, 0, 0, 0, h, 32);
				str = null;
			}
			break;
		default:
			break;
		}
	}
	
	/** 
	 * 横画面の大画面描画 
	 */
	@Override
	public void hrz_large(Graphics g, String str, int mode, boolean smooth) {
		g.setFlipMode(Graphics.FLIP_NONE);
		switch(mode) {
		case 0:
		case 1:
			if(smooth) {
				// With w=640 and h=480 the box starts at (80,8), so the band below the 432 image
				// rows begins at y=440.
				g.drawScaledImage(img, ( w - 480 ) / 2, ( h - 464 ) / 2, 480, 432, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, ( w - 480 ) / 2, ( h - 464 ) / 2, 480, 432, 0, 0, 160, 144);
			}
			// 画像の下に文字列表示
			if(str != null) {
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, (h - 464)/2 + 432, w, 32);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(str, ( w - 480 ) / 2 + 8, ( h - 464 ) / 2 + 432 + BASE_LINE);
				str = null;
			}
			break;
		case 2:
			if(smooth) {
				// Mode 2 uses 448 of the 480 columns and puts the rotated strip in the remaining
				// 32.
				g.drawScaledImage(img, ( w - 480 ) / 2, ( h - 464 ) / 2, 448, 432, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, ( w - 480 ) / 2, ( h - 464 ) / 2, 448, 432, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(str, ( h - 464 ) / 2 + 40, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				g.drawImage(StrImg, ( w - 480 ) / 2 + 448, 0, 0, 0, h, 32);
				str = null;
			}
			break;
		default:
			if(smooth) {
				g.drawScaledImage(img, ( w - 480 ) / 2, ( h - 464 ) / 2, 480, 432, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, ( w - 480 ) / 2, ( h - 464 ) / 2, 480, 432, 0, 0, 160, 144);
			}
			break;
		}
	}
	
	/** 
	 * 横画面の横長描画 
	 */
	@Override
	public void hrz_wide(Graphics g, String str, int mode, boolean smooth) {
		g.setFlipMode(Graphics.FLIP_NONE);
		switch(mode) {
		// Only this mode composes in BaseImg2. There the translucent band is blended over the
		// scaled image, and the surrounding area is cleared black before one copy to g.
		case 0:
			// 背景をクリア
			BaseImg2G.setColor(Graphics.getColorOfName(Graphics.BLACK));
			BaseImg2G.fillRect(0, 0, w, h);
			BaseImg2G.setFlipMode(Graphics.FLIP_NONE);
			if(smooth) {
				// With w=640 and h=480 the 640x480 image fills the buffer and the band starts at
				// y=448.
				BaseImg2G.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 640, 480, 0, 0, 240, 216);
			}
			else {
				BaseImg2G.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 640, 480, 0, 0, 160, 144);
			}
			// 半透明の帯に文字列表示
			if(str != null) {
				BaseImg2G.setColor(Graphics.getColorOfRGB(0, 0, 0, 170));
				BaseImg2G.fillRect(0, ( h - 480 ) / 2 + 448, w, 32);
				BaseImg2G.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImg2G.drawString(str, ( w - 640 ) / 2 + 8, ( h - 480 ) / 2 + 448 + BASE_LINE);
				str = null;
			}
			// The composed frame replaces everything on the canvas, not just the image area.
			g.drawImage(BaseImg2, 0, 0);
			break;
		case 1:
			// Mode 1 draws straight to g and shrinks the image to 448 rows, leaving room for the
			// opaque band beneath.
			if(smooth) {
				g.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 640, 448, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 640, 448, 0, 0, 160, 144);
			}
			// 画像の下に文字列表示
			if(str != null) {
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, ( h - 480 ) / 2 + 448, w, 32);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(str, ( w - 640 ) / 2 + 8, ( h - 480 ) / 2 + 448 + BASE_LINE);
				str = null;
			}
			break;
		case 2:
			if(smooth) {
				// Mode 2 narrows the image to 608 columns, leaving 32 for the rotated column at
				// offset 608.
				g.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 608, 480, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 608, 480, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// This offset is measured from the canvas's bottom, not the image's; when h is 480
				// the two coincide.
				StrImgG.drawString(str, 8, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				g.drawImage(StrImg, ( w - 640 ) / 2 + 608, 0, 0, 0, h, 32);
				str = null;
			}
			break;
		default:
			if(smooth) {
				g.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 640, 480, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, ( w - 640 ) / 2, ( h - 480 ) / 2, 640, 480, 0, 0, 160, 144);
			}
			break;
		}
	}
	
	/** 
	 * 横画面のフル描画 
	 */
	@Override
	public void hrz_full(Graphics g, String str, int mode, boolean smooth) {
		g.setFlipMode(Graphics.FLIP_NONE);
		switch(mode) {
		case 0:
			BaseImg2G.setColor(Graphics.getColorOfName(Graphics.BLACK));
			BaseImg2G.fillRect(0, 0, w, h);
			BaseImg2G.setFlipMode(Graphics.FLIP_NONE);
			if(smooth) {
				// The source is stretched to the whole canvas, so the aspect ratio follows w and
				// h.
				BaseImg2G.drawScaledImage(img, 0, 0, w, h, 0, 0, 240, 216);
			}
			else {
				BaseImg2G.drawScaledImage(img, 0, 0, w, h, 0, 0, 160, 144);
			}
			// 半透明の帯に文字列表示
			if(str != null) {
				BaseImg2G.setColor(Graphics.getColorOfRGB(0, 0, 0, 170));
				// The band covers the canvas's last 32 rows, over the image.
				BaseImg2G.fillRect(0, h - 32, w, 32);
				BaseImg2G.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImg2G.drawString(str, 8, h - 32 + BASE_LINE);
				str = null;
			}
			g.drawImage(BaseImg2, 0, 0);
			break;
		case 1:
			if(smooth) {
				// Mode 1 keeps the bottom 32 rows out of the image, for the opaque band drawn
				// there.
				g.drawScaledImage(img, 0, 0, w, h - 32, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, 0, 0, w, h - 32, 0, 0, 160, 144);
			}
			// 画像の下に文字列表示
			if(str != null) {
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, h - 32, w, 32);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(str, 8, h - 32 + BASE_LINE);
				str = null;
			}
			break;
		case 2:
			if(smooth) {
				// Mode 2 keeps the rightmost 32 columns out of the image, for the rotated strip
				// drawn at w-32.
				g.drawScaledImage(img, 0, 0, w - 32, h, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, 0, 0, w - 32, h, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(str, 8, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				g.drawImage(StrImg, w - 32, 0, 0, 0, h, 32);
				str = null;
			}
			break;
		default:
			if(smooth) {
				g.drawScaledImage(img, 0, 0, w, h, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, 0, 0, w, h, 0, 0, 160, 144);
			}
			break;
		}
	}
	
	/** 
	 * 横画面のフリーサイズ描画 
	 */
	@Override
	public void hrz_free(Graphics g, int x, int y, int width, int height, String str, int mode, boolean smooth) {
		g.setFlipMode(Graphics.FLIP_NONE);
		switch(mode) {
		case 0:
			// Mode 0 composes off screen as in hrz_wide, so the caller's rectangle is drawn on a
			// freshly cleared background.
			BaseImg2G.setColor(Graphics.getColorOfName(Graphics.BLACK));
			BaseImg2G.fillRect(0, 0, w, h);
			BaseImg2G.setFlipMode(Graphics.FLIP_NONE);
			if(smooth) {
				BaseImg2G.drawScaledImage(img, x, y, width, height, 0, 0, 240, 216);
			}
			else {
				BaseImg2G.drawScaledImage(img, x, y, width, height, 0, 0, 160, 144);
			}
			// 文字列表示
			if(str != null) {
				BaseImg2G.setColor(Graphics.getColorOfRGB(0, 0, 0, 170));
				// The band spans the full canvas width, and its vertical position follows the
				// rectangle's lower edge.
				BaseImg2G.fillRect(0, y + height - 32, w, 32);
				BaseImg2G.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImg2G.drawString(str, x + 8, y + height - 32 + BASE_LINE);
				str = null;
			}
			g.drawImage(BaseImg2, 0, 0);
			break;
		case 1:
			if(smooth) {
				g.drawScaledImage(img, x, y, width, height - 32, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, x, y, width, height - 32, 0, 0, 160, 144);
			}
			// 画像の下に文字列表示
			if(str != null) {
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, y + height - 32, w, 32);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(str, x + 8, y + height - 32 + BASE_LINE);
				str = null;
			}
			break;
		case 2:
			if(smooth) {
				g.drawScaledImage(img, x, y, width - 32, height, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, x, y, width - 32, height, 0, 0, 160, 144);
			}
			// 文字列を回転して横に表示
			if(str != null) {
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 32);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// h - y - height is the distance from the rectangle's lower edge to the canvas's
				// bottom. For example, y=40, height=400 and h=480 give 40, so the text starts 48
				// up the column.
				StrImgG.drawString(str, h - y - height + 8, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The rotated column occupies the last 32 columns of the rectangle, which the
				// narrowed image left free.
				g.drawImage(StrImg, x + width - 32, 0, 0, 0, h, 32);
				str = null;
			}
			break;
		default:
			if(smooth) {
				g.drawScaledImage(img, x, y, width, height, 0, 0, 240, 216);
			}
			else {
				g.drawScaledImage(img, x, y, width, height, 0, 0, 160, 144);
			}
			break;
		}
	}

	/**
	 * 横表示用のdrawString
	 * 
	 * @param g
	 *            表示するイメージグラフィクス
	 * @param bc 背景色
	 * @param fc 文字色
	 * @param str 文字列
	 * @param x
	 *            X座標（縦のまま）
	 * @param y
	 *            Y座標（縦のまま）
	 */
	public void drawString(Graphics g, int bc, int fc, String str, int x, int y) {
		// The background box is exactly as wide as the string and as tall as the default font.
		int str_w = Font.getDefaultFont().stringWidth(str);
		int str_h = Font.getDefaultFont().getHeight();
		g.setColor(bc);
		g.fillRect(x, y, str_w, str_h);
		g.setColor(fc);
		// The flip mode is reset so that a rotation left by a layout method doesn't turn the text.
		g.setFlipMode(Graphics.FLIP_NONE);
		// Drawing the baseline at y plus the ascent puts the top of the text at y, inside the
		// filled box.
		g.drawString(str, x, y + Font.getDefaultFont().getAscent());
	}

	/**
	 * 縦表示用のdrawString (文字列を回転して描く)
	 *
	 * @param g
	 *            表示するイメージグラフィクス
	 * @param bc 背景色
	 * @param fc 文字色
	 * @param str 文字列
	 * @param x
	 *            X座標（縦のまま）
	 * @param y
	 *            Y座標（縦のまま）
	 */
public void drawString2(Graphics g, int bc, int fc, String str, int x, int y) {
	int str_w = Font.getDefaultFont().stringWidth(str);
	int str_h = Font.getDefaultFont().getHeight();
	// The local img hides the field. A new image sized to the string is created on every call.
	Image img = Image.createImage(str_w, str_h);
	Graphics temp_g = img.getGraphics();
	temp_g.setFont(Font.getDefaultFont());
	temp_g.setColor(bc);
	temp_g.fillRect(0, 0, str_w, str_h);
	temp_g.setColor(fc);
	// The baseline is placed at the ascent, so the text fills the temporary image from its top.
	temp_g.drawString(str, 0, Font.getDefaultFont().getAscent());
	// Rotating left turns the horizontal text image into a vertical one. g is left in this flip
	// mode.
	g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
	// The coordinates are passed swapped, (y, x), so the caller's portrait x and y map onto the
	// rotated canvas.
	g.drawImage(img, y, x);
}
}
