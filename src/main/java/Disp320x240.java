/*
 * Draws a source image taken from the canvas (gui.fb2) onto a Graphics target, centred, scaled or
 * stretched, with an optional one-line soft-key label. The vrt_* methods build each frame in
 * BaseImg, whose width and height are the canvas's swapped, and then draw it onto g rotated left.
 * The hrz_* methods draw straight onto g, except the speed 0 paths of hrz_wide, hrz_full and
 * hrz_free, which compose in BaseImg2 first. The speed argument picks how a non-null label is
 * drawn: as a horizontal 16 px band (0 and 1), or drawn into StrImg and placed rotated as a 16 px
 * vertical strip beside the image (2); any other value draws only the image. hiFlag selects a
 * 240x216 source region instead of 160x144, and init must run before any drawing call because w
 * and h stay 0 until then.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public class Disp320x240 implements Disp{
	/**
	 * Canvas that supplies the source image fb2 and the sizes used for the buffers and for the
	 * layout offsets.
	 */
	private final GBCanvas gui;
	private final GBCore core;

	//Graphics
	private Image img = null;
	/**
	 * Portrait buffer for the vrt_* methods, which treat h as its width and w as its height and
	 * finally draw it rotated left so that it covers the canvas.
	 */
	private Image BaseImg = null;
	/**
	 * Buffer in screen orientation, used only by the speed 0 paths of hrz_wide, hrz_full and
	 * hrz_free to lay a translucent label over the image before a single copy to g.
	 */
	private Image BaseImg2 = null;
	/**
	 * Strip 16 px tall and as wide as the canvas; the speed 2 paths write the label here
	 * horizontally and then draw it rotated left so it becomes a vertical column.
	 */
	private Image StrImg = null;
	private Graphics imgG = null;
	private Graphics BaseImgG = null;
	private Graphics BaseImg2G = null;
	private Graphics StrImgG = null;

	//X-Y
	private int w;
	/**
	 * Canvas width and height copied by init; the *_free methods shadow both with parameters, so
	 * there the canvas size is reached only through this.w and this.h.
	 */
	private int h;

	/**
	 * Line pitch of the default font plus 5 px.
	 */
	private final int HEIGHT_LINE = Font.getDefaultFont().getHeight()+5;
	/**
	 * Baseline offset inside a 16 px label band: 3 px of top margin plus the default font's
	 * ascent, so text drawn at bandTop+BASE_LINE has its top about 3 px below the band.
	 */
	private final int BASE_LINE = 3 + Font.getDefaultFont().getAscent();

	/**
	 * All buffers are sized from getWidth/getHeight once, here, so they keep those sizes even if
	 * init later reads different values.
	 */
	Disp320x240(GBCanvas gui, GBCore core){
		this.gui = gui;
		this.core = core;

		//Graphics
		this.img = this.gui.fb2;
		// Width and height are swapped on purpose, so that rotating this buffer left in the vrt_*
		// methods fills the canvas.
		BaseImg = Image.createImage(this.gui.getHeight(),this.gui.getWidth());
		BaseImgG = BaseImg.getGraphics();
		// Same orientation as the canvas, so hrz_* can copy it to g at (0,0) without rotating it.
		BaseImg2 = Image.createImage(this.gui.getWidth(),this.gui.getHeight());
		BaseImg2G = BaseImg2.getGraphics();
		StrImg = Image.createImage(this.gui.getWidth(),16);
		StrImgG = StrImg.getGraphics();
	}

	/**
	 * Must run before any vrt_* or hrz_* call, because every centring offset is computed from w
	 * and h.
	 */
	public void init(){
		w=this.gui.width;
		h=this.gui.height;
	}

	//ソフトキー表示あり画面
	public void vrt(Graphics g,String soft_str,int speed){

		//背景
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		// Clears the whole buffer each frame, so nothing from an earlier layout or label shows
		// through; h,w is the order because BaseImg is h wide and w tall.
		BaseImgG.fillRect(0, 0, h, w);
		// The speed 2 paths leave BaseImgG set to rotate left, so the mode is reset here before
		// the image is drawn.
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);

		//center
		BaseImgG.drawImage(img, (h-160)/2, (w-160)/2, 0, 0, 160, 144);

		// With w=320 and h=240 the image sits at (40,80) in BaseImg; the 160 in the vertical
		// offset is 144 image rows plus a 16 px band, so the band starts at 80+144=224, directly
		// under the image.
		switch (speed) {
		case 0:
		case 1:
			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				// Opaque band below the image, filling the 16 rows that the centring left free.
				BaseImgG.fillRect(0, ((w-160)/2)+144, w, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, (h-160)/2+4, ((w-160)/2)+144+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// Text starts 20 px past (w-160)/2 along the strip, which after rotation runs
				// along the screen's long side.
				StrImgG.drawString(soft_str, (w-160)/2+20, BASE_LINE);
				// Only the strip is rotated; the image was already drawn with FLIP_NONE.
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The strip lands at x=(h-160)/2+160, just right of the 160 px wide image, e.g.
				// 40+160=200 when h=240, and becomes a 16 px wide column once rotated.
				BaseImgG.drawImage(StrImg, (h-160)/2+160, 0, 0, 0, w, 16);
				soft_str=null;
			}
			break;
		default:
			break;
		}
		//更新
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		// Rotating BaseImg left turns its h-wide, w-tall layout into the canvas orientation; g
		// keeps this flip mode after the method returns.
		g.drawImage(BaseImg, 0, 0);
	}

	//ソフトキー表示あり画面
	public void vrt_large(Graphics g,String soft_str,int speed,boolean hiFlag){
		//背景
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		BaseImgG.fillRect(0, 0, h, w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);

		// 232 is 216 image rows plus a 16 px band; with w=320 and h=240 the image is at (0,44) and
		// the band at 44+216=260.
		switch (speed) {
		case 0:
		case 1:
			//center
			if(hiFlag){
				// A 240x216 source is copied 1:1; otherwise the 160x144 region is scaled by 1.5 on
				// both axes to the same 240x216 box.
				BaseImgG.drawImage(img, (h-240)/2, (w-232)/2, 0, 0, 240, 216);
			}else{
				// Scaled path for the 160x144 source; it fills the same 240x216 box as the 1:1
				// copy above, so the band position does not depend on hiFlag.
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-232)/2, 240, 216, 0, 0, 160, 144);
			}
			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				// Band directly below the 216-row image.
				BaseImgG.fillRect(0, ((w-232)/2)+216, w, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, (h-240)/2+4, ((w-232)/2)+216+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			if(hiFlag){
				// The image is narrowed to 224 px so that the 16 px strip placed at (h-240)/2+224
				// fits within the 240 px box.
				BaseImgG.drawScaledImage(img, (h-240)/2, (w-232)/2, 224, 216, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img, (h-240)/2, (w-232)/2, 224, 216, 0, 0, 160, 144);
			}

			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(soft_str, (w-232)/2+20, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				BaseImgG.drawImage(StrImg, (h-240)/2+224, 0, 0, 0, w, 16);
				soft_str=null;
			}
			break;
		default:
			// Same image placement as speeds 0 and 1, without any label.
			if(hiFlag){
				BaseImgG.drawImage(img, (h-240)/2, (w-232)/2, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-232)/2, 240, 216, 0, 0, 160, 144);
			}
			break;
		}
		//更新
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0 , 0);
	}

	//ソフトキー表示あり画面
	public void vrt_wide(Graphics g,String soft_str,int speed,boolean hiFlag){
		//背景
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		BaseImgG.fillRect(0, 0, h, w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);

		switch (speed) {
		case 0:
			//center
			if(hiFlag){
				// Speed 0 stretches the image to 240x320, the full 320 rows when w=320, and lays
				// the label over its bottom rows instead of shrinking it.
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-320)/2, 240, 320, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-320)/2, 240, 320, 0, 0, 160, 144);
			}

			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				// Black with alpha 170 out of 255, so the image still shows through the band drawn
				// over its last 16 rows at offset 304.
				BaseImgG.fillRect(0, ((w-320)/2)+304, h, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, 4, ((w-320)/2)+304+BASE_LINE);
				soft_str = null;
			}
			break;
		case 1:
			//center
			if(hiFlag){
				// Speed 1 shrinks the image to 304 rows so that the band at 304 sits below it
				// rather than over it.
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-320)/2, 240, 304, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-320)/2, 240, 304, 0, 0, 160, 144);
			}

			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				BaseImgG.fillRect(0, ((w-320)/2)+304, h, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, 4, ((w-320)/2)+304+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//center
			if(hiFlag){
				// Speed 2 shrinks the width to 224 so that the rotated strip placed at
				// (h-240)/2+224 lies beside the image.
				BaseImgG.drawScaledImage(img, (h-240)/2, (w-320)/2, 224, 320, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img, (h-240)/2, (w-320)/2, 224, 320, 0, 0, 160, 144);
			}

			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(soft_str, (w-320)/2+4, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				BaseImgG.drawImage(StrImg, (h-240)/2+224, 0 , 0, 0, w, 16);
				soft_str=null;
			}
			break;
		default:
			//center
			if(hiFlag){
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-320)/2, 240, 320, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  (h-240)/2, (w-320)/2, 240, 320, 0, 0, 160, 144);
			}
			break;
		}
		//更新
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0 , 0);
	}

	//ソフトキー表示あり画面
	public void vrt_full(Graphics g,String soft_str,int speed,boolean hiFlag){
		//背景
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		BaseImgG.fillRect(0, 0, h, w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);

		switch (speed) {
		case 0:
			//center
			if(hiFlag){
				// Stretches the source over the whole BaseImg, h by w, without keeping its aspect
				// ratio.
				BaseImgG.drawScaledImage(img,  0, 0, h, w, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  0, 0, h, w, 0, 0, 160, 144);
			}
			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				// Translucent band over the bottom 16 rows of the stretched image.
				BaseImgG.fillRect(0, w-16, h, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, 4, (w-16)+BASE_LINE);
				soft_str = null;
			}
			break;
		case 1:
			//center
			if(hiFlag){
				// The image stops at w-16, so the same translucent band lies over the black
				// background rather than over the image.
				BaseImgG.drawScaledImage(img,  0, 0, h, w-16, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  0, 0, h, w-16, 0, 0, 160, 144);
			}
			//Soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				BaseImgG.fillRect(0, w-16, h, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, 4, (w-16)+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//center
			if(hiFlag){
				// The image stops 16 px short in x, leaving room for the strip placed at h-16
				// below.
				BaseImgG.drawScaledImage(img, 0, 0, h-16, w, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img, 0, 0, h-16, w, 0, 0, 160, 144);
			}
			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, w, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(soft_str, 4, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The strip fills the last 16 columns of BaseImg, matching the h-16 image width.
				BaseImgG.drawImage(StrImg, h-16, 0 , 0, 0, w, 16);
				soft_str=null;
			}
			break;
		default:
			//center
			if(hiFlag){
				BaseImgG.drawScaledImage(img,  0, 0, h, w, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  0, 0, h, w, 0, 0, 160, 144);
			}
			break;
		}
		//更新
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(BaseImg, 0 , 0);
	}

	//ソフトキー表示あり画面
	public void vrt_free(Graphics g,int x,int y,int w,int h,String soft_str,int speed,boolean hiFlag){
		//背景
		BaseImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
		// Uses this.h and this.w because the parameters w and h shadow the fields and describe
		// only the image region.
		BaseImgG.fillRect(0, 0, this.h, this.w);
		BaseImgG.setFlipMode(Graphics.FLIP_NONE);

		switch (speed) {
		case 0:
			//center
			if(hiFlag){
				// x, y, w and h are in BaseImg's unrotated coordinates (this.h wide, this.w tall),
				// that is, the region as it looks before the final left rotation.
				BaseImgG.drawScaledImage(img, x, y, w, h, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img, x, y, w, h, 0, 0, 160, 144);
			}
			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				// The band covers the region's last 16 rows and spans the whole buffer width
				// this.h; text starts 4 px inside the region's left edge.
				BaseImgG.fillRect(0, (y+h-16), this.h, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, x+4, (y+h-16)+BASE_LINE);
				soft_str = null;
			}
			break;
		case 1:
			//center
			if(hiFlag){
				BaseImgG.drawScaledImage(img, x, y, w, h-16, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img, x, y, w, h-16, 0, 0, 160, 144);
			}
			//Soft-key str
			if(soft_str != null){
				//Graphics
				BaseImgG.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				BaseImgG.fillRect(0, (y+h-16), this.h, 16);
				BaseImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImgG.drawString(soft_str, x+4, (y+h-16)+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//center
			if(hiFlag){
				BaseImgG.drawScaledImage(img,  x, y, w-16, h, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img,  x, y, w-16, h, 0, 0, 160, 144);
			}
			//Soft-Key str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, this.w, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// The text offset is this.w minus the region's bottom edge plus 4; for example
				// this.w=320, y=40 and h=240 give 320-280+4=44.
				StrImgG.drawString(soft_str, this.w-y-h+4, BASE_LINE);
				BaseImgG.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The strip's left edge is x+w-16, the last 16 columns of the region, matching the
				// image narrowed by 16.
				BaseImgG.drawImage(StrImg, x+w-16, 0 , 0, 0, this.w, 16);
				soft_str=null;
			}
			break;
		default:
			//center
			if(hiFlag){
				BaseImgG.drawScaledImage(img, x, y, w, h, 0, 0, 240, 216);
			}else{
				BaseImgG.drawScaledImage(img, x, y, w, h, 0, 0, 160, 144);
			}
			break;
		}
		//更新
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		// The composed frame reaches the canvas only here, rotated left like the other vrt_*
		// methods.
		g.drawImage(BaseImg, 0 , 0);
	}

	//画像スケーリングなし
	public void hrz(Graphics g,String soft_str,int speed){
		//center
		g.setFlipMode(Graphics.FLIP_NONE);
		// Drawn straight onto g without rotation; the vertical offset centres the 144-row image
		// together with a 16 px band (160 rows in all).
		g.drawImage(img, (w - 160)/2, (h - 160)/2, 0, 0, 160, 144);

		switch (speed) {
		case 0:
		case 1:
			//soft-key str
			if(soft_str != null){
				//Graphics
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				// Band top at (h-160)/2+144, directly below the image.
				g.fillRect(0, ((h-160)/2)+144, h, 16);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(soft_str, ((w-160)/2)+4, ((h-160)/2)+144+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// The strip is laid out along its length with h, since after rotation it runs down
				// the screen's height.
				StrImgG.drawString(soft_str, ((h-160)/2)+20, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The strip goes just right of the 160 px image at (w-160)/2+160; g stays in
				// rotate-left mode, which the next hrz_* call resets at its start.
				g.drawImage(StrImg, (w-160)/2+160, 0, 0, 0, h, 16);
				soft_str=null;
			}
			break;
		default:
			break;
		}
	}

	//画像スケーリング
	public void hrz_large(Graphics g,String soft_str,int speed,boolean hiFlag){
		g.setFlipMode(Graphics.FLIP_NONE);

		switch (speed) {
		case 0:
		case 1:
			//center
			if(hiFlag){
				// With w=320 and h=240 the image box is at (40,4), since 232 is 216 rows plus a 16
				// px band.
				g.drawImage(img,  (w-240)/2, (h-232)/2, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img,  (w-240)/2, (h-232)/2, 240, 216, 0, 0, 160, 144);
			}

			//soft-key str
			if(soft_str != null){
				//Graphics
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				// Band directly below the 216-row image.
				g.fillRect(0, ((h-232)/2)+216, w, 16);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(soft_str, (w-240)/2+4, ((h-232)/2)+216+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//center
			if(hiFlag){
				g.drawScaledImage(img, (w-240)/2, (h-232)/2, 224, 216, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, (w-240)/2, (h-232)/2, 224, 216, 0, 0, 160, 144);
			}

			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(soft_str, (h-232)/2+20, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// Strip at (w-240)/2+224, beside the image narrowed to 224 px.
				g.drawImage(StrImg, (w-240)/2+224, 0, 0, 0, h, 16);
				soft_str=null;
			}
			break;
		default:
			//center
			if(hiFlag){
				g.drawImage(img, (w - 240)/2, (h - 232)/2, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, (w - 240)/2, (h - 232)/2, 240, 216, 0, 0, 160, 144);
			}
			break;
		}
	}

	//画像スケーリング
	public void hrz_wide(Graphics g,String soft_str,int speed,boolean hiFlag){
		g.setFlipMode(Graphics.FLIP_NONE);

		switch (speed) {
		case 0:
			// Speed 0 builds the frame in BaseImg2, cleared to black, so the translucent band
			// blends with the scaled image before one copy to g.
			BaseImg2G.setColor(Graphics.getColorOfName(Graphics.BLACK));
			BaseImg2G.fillRect(0, 0, w, h);
			BaseImg2G.setFlipMode(Graphics.FLIP_NONE);
			//center
			if(hiFlag){
				BaseImg2G.drawScaledImage(img, (w-320)/2, (h-240)/2, 320, 240, 0, 0, 240, 216);
			}else{
				BaseImg2G.drawScaledImage(img, (w-320)/2, (h-240)/2, 320, 240, 0, 0, 160, 144);
			}
			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImg2G.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				BaseImg2G.fillRect(0, ((h-240)/2)+224, w, 16);
				BaseImg2G.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImg2G.drawString(soft_str, (w-320)/2+4, ((h-240)/2)+224+BASE_LINE);
				soft_str = null;
			}
			// The finished frame is copied to g only after image and band are both drawn in
			// BaseImg2.
			g.drawImage(BaseImg2, 0, 0);
			break;
		case 1:
			//center
			if(hiFlag){
				// Speed 1 leaves the image 224 rows tall so that the opaque band at offset 224
				// sits below it.
				g.drawScaledImage(img, (w-320)/2, (h-240)/2, 320, 224, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, (w-320)/2, (h-240)/2, 320, 224, 0, 0, 160, 144);
			}

			//soft-key str
			if(soft_str != null){
				//Graphics
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, ((h-240)/2)+224, w, 16);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(soft_str, (w-320)/2+4, ((h-240)/2)+224+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//center
			if(hiFlag){
				g.drawScaledImage(img, (w-320)/2, (h-240)/2, 304, 240, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, (w-320)/2, (h-240)/2, 304, 240, 0, 0, 160, 144);
			}
			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(soft_str, 4, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// Strip at (w-320)/2+304, beside the image narrowed to 304 px.
				g.drawImage(StrImg, (w-320)/2+304, 0, 0, 0, h, 16);
				soft_str=null;
			}
			break;
		default:
			//center
			if(hiFlag){
				g.drawScaledImage(img, (w-320)/2, (h-240)/2, 320, 240, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, (w-320)/2, (h-240)/2, 320, 240, 0, 0, 160, 144);
			}

			break;
		}
	}

	//画像スケーリング
	public void hrz_full(Graphics g,String soft_str,int speed,boolean hiFlag){
		g.setFlipMode(Graphics.FLIP_NONE);

		switch (speed) {
		case 0:
			// Same buffered compose as hrz_wide speed 0, with the image stretched over the whole
			// canvas.
			BaseImg2G.setColor(Graphics.getColorOfName(Graphics.BLACK));
			BaseImg2G.fillRect(0, 0, w, h);
			BaseImg2G.setFlipMode(Graphics.FLIP_NONE);
			//center
			if(hiFlag){
				BaseImg2G.drawScaledImage(img, 0, 0, w, h, 0, 0, 240, 216);
			}else{
				BaseImg2G.drawScaledImage(img, 0, 0, w, h, 0, 0, 160, 144);
			}
			//soft-key str
			if(soft_str != null){
				//Graphics
				BaseImg2G.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				BaseImg2G.fillRect(0, h-16, w, 16);
				BaseImg2G.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImg2G.drawString(soft_str, 4, (h-16)+BASE_LINE);
				soft_str = null;
			}
			g.drawImage(BaseImg2, 0, 0);
		   break;
		case 1:
			//center
			if(hiFlag){
				// The image stops 16 rows short so that the band at h-16 sits below it.
				g.drawScaledImage(img,  0, 0, w, h-16, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img,  0, 0, w, h-16, 0, 0, 160, 144);
			}

			//Soft-key str
			if(soft_str != null){
				//Graphics
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, h-16, w, 16);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(soft_str, 4, (h-16)+BASE_LINE);
				soft_str = null;
			}
			break;
		case 2:
			//center
			if(hiFlag){
				g.drawScaledImage(img, 0, 0, w-16, h, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, 0, 0, w-16, h, 0, 0, 160, 144);
			}
			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, h, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				StrImgG.drawString(soft_str, 4, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				// The strip fills the last 16 columns of the screen, next to the image narrowed to
				// w-16.
				g.drawImage(StrImg, w-16, 0, 0, 0, h, 16);
				soft_str=null;
			}
			break;
		default:
			//center
			if(hiFlag){
				g.drawScaledImage(img, 0, 0, w, h, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, 0, 0, w, h, 0, 0, 160, 144);
			}
			break;
		}
	}

	//画像スケーリング
	public void hrz_free(Graphics g,int x,int y,int w,int h,String soft_str,int speed,boolean hiFlag){
		g.setFlipMode(Graphics.FLIP_NONE);

		switch (speed) {
		case 0:
			BaseImg2G.setColor(Graphics.getColorOfName(Graphics.BLACK));
			// this.w and this.h are the canvas size; the parameters x, y, w and h are the image
			// region in screen coordinates.
			BaseImg2G.fillRect(0, 0, this.w, this.h);
			BaseImg2G.setFlipMode(Graphics.FLIP_NONE);
			//center
			if(hiFlag){
				BaseImg2G.drawScaledImage(img, x, y, w, h, 0, 0, 240, 216);
			}else{
				BaseImg2G.drawScaledImage(img, x, y, w, h, 0, 0, 160, 144);
			}
			//SoftKey str
			if(soft_str != null){
				//Graphics
				BaseImg2G.setColor(Graphics.getColorOfRGB(0x00,0x00,0x00,170));
				BaseImg2G.fillRect(0, (y+h-16), this.w, 16);
				BaseImg2G.setColor(Graphics.getColorOfName(Graphics.WHITE));
				BaseImg2G.drawString(soft_str, x+4, (y+h-16)+BASE_LINE);
				soft_str = null;
			}
			// Copies the composed buffer to g in one call.
			g.drawImage(BaseImg2, 0, 0);
			break;
		case 1:
			//center
			if(hiFlag){
				g.drawScaledImage(img, x, y, w, h-16, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, x, y, w, h-16, 0, 0, 160, 144);
			}

			//SoftKey str
			if(soft_str != null){
				//Graphics
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
				g.fillRect(0, (y+h-16), this.w, 16);
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.drawString(soft_str, x+4, (y+h-16)+BASE_LINE);
				soft_str = null;
			}

			break;
		case 2:
			//center
			if(hiFlag){
				g.drawScaledImage(img, x, y, w-16, h, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, x, y, w-16, h, 0, 0, 160, 144);
			}

			//SoftKey str
			if(soft_str != null){
				//Graphics
				StrImgG.setColor(Graphics.getColorOfName(Graphics.BLACK));
				StrImgG.fillRect(0, 0, this.h, 16);
				StrImgG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				// The text offset is this.h minus the region's bottom edge plus 4; for example
				// this.h=240, y=0 and h=240 give 4.
				StrImgG.drawString(soft_str, this.h-y-h+4, BASE_LINE);
				g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
				g.drawImage(StrImg, x+w-16, 0, 0, 0, this.h, 16);
				soft_str=null;
			}
			break;
		default:
			//center
			if(hiFlag){
				g.drawScaledImage(img, x, y, w, h, 0, 0, 240, 216);
			}else{
				g.drawScaledImage(img, x, y, w, h, 0, 0, 160, 144);
			}
			break;
		}
	}

	//文字列背景色設定
	public void drawString(Graphics g,int BackColor,int StrColor,String Str,int x,int y){
		//文字幅とか
		Font font = Font.getDefaultFont();
		// Metrics come from the default font while g's current font is left unchanged, so the
		// background box fits text only when g draws with that font.
		int w = font.stringWidth(Str);
		int h = font.getHeight();

		//Draw
		g.setColor(BackColor);
		// Background box of the text's width and the font height, with its top-left corner at
		// (x,y).
		g.fillRect(x, y, w, h);
		g.setColor(StrColor);
		g.setFlipMode(Graphics.FLIP_NONE);
		// The baseline is y plus the ascent, so y is the top of the text box.
		g.drawString(Str,x,y+font.getAscent());
	}

	//文字列背景色設定 イメージ版
	public void drawString2(Graphics g,int BackColor,int StrColor,String Str,int y,int x){
		//文字幅とか
		Font font = Font.getDefaultFont();
		// Note the parameter order: y comes before x.
		int w = font.stringWidth(Str);
		int h = font.getHeight();

		//Font Background
		Image img = Image.createImage(w, h);
		Graphics imgg = img.getGraphics();
		imgg.setFont(Font.getDefaultFont());
		imgg.setColor(BackColor);
		imgg.fillRect(0, 0, w, h);
		imgg.setColor(StrColor);
		imgg.drawString(Str,0,font.getAscent());
		// Drawn rotated left at (x,y), and g is left in rotate-left mode afterwards.
		g.setFlipMode(Graphics.FLIP_ROTATE_LEFT);
		g.drawImage(img, x, y);
	}
}
