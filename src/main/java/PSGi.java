/*
 * Builds short MLD melody byte streams from the state of four sound channels and plays them
 * through the platform's AudioPresenter. Setters store each channel's frequency, volume, pan, tone
 * and noise mode, and setChFreq turns a frequency into a note number plus an octave-shift code.
 * Each doFrame call appends one frame of events for the output channels to a buffer that starts
 * with the header resources. After frameBufCount frames, getMld patches the size fields and
 * playMld hands the stream to one of two shared presenters. setMode must run before the first
 * doFrame so the track header is loaded.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class PSGi{
    // 構造定義
    static final int MODE_PRESET=0;
    static final int MODE_YAMAHA=1;
    static final int MODE_ROHM=2;
    static final int MODE_FUETREK=3;
    static final int NUM_OF_TRACKS=4;
    static final int NUM_OF_TONEBANK=16;
    
    /**
     * Both presenters are static, so every PSGi instance shares them; ap holds the one in use and
     * starts at presenter0.
     */
    private static final AudioPresenter presenter0=AudioPresenter.getAudioPresenter();
    private static final AudioPresenter presenter1=AudioPresenter.getAudioPresenter();
    private AudioPresenter ap;
    
    private final int SIZE_OF_OUTBUF;	// mld出力バッファのサイズ
    /**
     * Upper bound of each of the 12 note steps within the folded range 1710..3419; freqToNotenum
     * picks the first entry the folded frequency is below.
     */
    private final int[] PITCH_LIST;     // 各音名の上限周波数
    private final int PITCHRANGE_LOWER;
    private final int PITCHRANGE_HIGHER;
    private final int MLD_NOTE_VELOCITY;
    private final int MLD_NOTE_DURATION;
    private final int MLD_NOTERANGE_MAX;
    private final int MLD_NOTERANGE_MIN;
    private final int MLD_OCTSHIFT_NONE;
    private final int MLD_OCTSHIFT_UP;
    private final int MLD_OCTSHIFT_DOWN2;
    private final int MLD_OCTSHIFT_DOWN;
    /**
     * setChFreq stores this silent note as 63 with the octave-up code, since 0x4B (75) exceeds
     * MLD_NOTERANGE_MAX (62).
     */
    private final int NOTENUM_SILENT;
    private final int NOTE_RANGE_MAX;
    private final int NOTE_RANGE_MIN;
    private final byte[] MLDSEQ_NOP;    // NOPシーケンス
    private final byte[] MLDSEQ_EOT;    // トラック終端シーケンス
    private byte[] mldHeader;   // mldヘッダ
    private byte[] trackHeader; // トラックヘッダ
    private byte[] mldOutBuf;   // mld出力バッファ
    private int mldOutCnt;      // mld出力カウンタ
	
    private int frameCount;     // mld出力バッファ用フレームカウンタ
    private int frameBufCount;  // mld出力バッファリングするフレーム数
    private int soundMode;      // サウンドモード
    private boolean soundEnable;// サウンド制御できるかどうか
    private boolean[] chEnable; // チャンネルの鳴動状態
    private boolean soundStereo;// 軽音楽部モード
    private int[] toneBank;     // トーンバンク
	
    private boolean[] chNoiseMode;  // チャンネルのノイズモード
	
    private int[] chNoteNum;    // チャンネルの音程
    private int[] chOctShift;   // チャンネルのオクターブレジスタ
    private int[] chTone;       // チャンネルの音色
    private int[] chVolume;     // チャンネルの音量
    private int[] chPan;        // チャンネルのパン

    /**
     * Note and output state from the previous frame; outFrameSeq compares against them to choose
     * the legato value.
     */
    private int[] chPrevNoteNum;    // チャンネルの前回出力時の音程
    private boolean[] chPrevOutput; // チャンネルの前回出力状態

    // Constractor
    PSGi(){
        SIZE_OF_OUTBUF=5 * 1024;
		
        PITCH_LIST=new int[]{1812,1919,2033,2154,2282,2418,2562,2714,2876,3047,3228,3420};
        PITCHRANGE_LOWER=1710;
        PITCHRANGE_HIGHER=3420;
        MLD_NOTE_VELOCITY=252;
        MLD_NOTE_DURATION=3;
        MLD_NOTERANGE_MAX=0x3E;
        MLD_NOTERANGE_MIN=0x00;
        MLD_OCTSHIFT_NONE=0x00;
        MLD_OCTSHIFT_UP=0x01;
        MLD_OCTSHIFT_DOWN2=0x02;
        MLD_OCTSHIFT_DOWN=0x03;
        NOTENUM_SILENT=0x4B;
        NOTE_RANGE_MAX=0x56;
        NOTE_RANGE_MIN=0x00;
        MLDSEQ_NOP=new byte[]{3,-1,-34,0};
        MLDSEQ_EOT=new byte[]{4,-1,-33,0};
        chEnable=new boolean[NUM_OF_TRACKS];
        toneBank=new int[NUM_OF_TONEBANK];
        chNoiseMode=new boolean[NUM_OF_TRACKS];
        chNoteNum=new int[NUM_OF_TRACKS];
        chOctShift=new int[NUM_OF_TRACKS];
        chTone=new int[NUM_OF_TRACKS];
        chVolume=new int[NUM_OF_TRACKS];
        chPan=new int[NUM_OF_TRACKS];
        chPrevNoteNum=new int[NUM_OF_TRACKS];
        chPrevOutput=new boolean[NUM_OF_TRACKS];

		ap=presenter0;
		mldHeader=loadLocalResouce("resource:///mldheader.mld");
    }
	// 設定メソッド
    void setFrameBufCount(int count){
        // Counts 0..60 are kept and others ignored; 0 and 1 both play after every frame, since
        // frameCount is at least 1 when compared.
        if((count<=60)&(count>=0)){
            frameBufCount=count;
        }
    }

    void setToneBank(int tone,int code){
        // Bits 0-5 of code become the patch number, and in preset mode bit 6 goes into the tone
        // event; indexes outside 0..15 are ignored.
        if((tone<NUM_OF_TONEBANK)&(tone>=0)){
            toneBank[tone]=code;
        } 
    }
	
    void setMode(int mode){
        // An unknown mode changes nothing, leaving the previous track header and mode in place.
        switch(mode){
            case PSGi.MODE_PRESET:
                trackHeader=loadLocalResouce("resource:///trackheader_preset.mld");
                this.soundMode=mode;
                break;
            case PSGi.MODE_YAMAHA:
                trackHeader=loadLocalResouce("resource:///trackheader_yamaha.mld");
                this.soundMode=mode;
                break;
            case PSGi.MODE_ROHM:
                trackHeader=loadLocalResouce("resource:///trackheader_rohm.mld");
                this.soundMode=mode;
                break;
            case PSGi.MODE_FUETREK:
                trackHeader=loadLocalResouce("resource:///trackheader_fuetrek.mld");
                this.soundMode=mode;
                break;
        }
    }
    void setSoundEnable(boolean sw){ 
        soundEnable=sw;
    }
    
    void setSoundStereo(boolean sw){ 
        soundStereo=sw;
    }
    
    void setMasterVolume(int volume){
        // Values outside 0..100 are ignored; both shared presenters get the volume so it holds
        // whichever one plays next.
        if((volume>100)|(volume<0)){
			return;
		}
        // 属性4：音量
        presenter0.setAttribute(4,volume);
        presenter1.setAttribute(4,volume);        
    }

    void setChEnable(int ch,boolean sw){
        if((ch>=chEnable.length)|(ch<0)){
			return;
		}
        chEnable[ch]=sw;
    }
    
    void setChVolume(int ch,int volume){
        if((ch<NUM_OF_TRACKS)&(ch>=0)){
            chVolume[ch]=volume;
        }
    }

    void setChPan(int ch,int pan){
        if((ch<NUM_OF_TRACKS)&(ch>=0)){
            chPan[ch]=pan;
        }
    }

    void setChFreq(int ch,int freq){
        if((ch<NUM_OF_TRACKS)&(ch>=0)){
            // In noise mode freq is taken as a note number 0..0x56 and lowered by 12; anything
            // outside that range becomes the silent note.
            if(chNoiseMode[ch]){
                if((freq>NOTE_RANGE_MAX)|(freq<NOTE_RANGE_MIN)){
                    chNoteNum[ch]=NOTENUM_SILENT;
                } else {
                    chNoteNum[ch]=freq-12;
                }
            } else {
                chNoteNum[ch]=freqToNotenum(freq);
            }
            // Brings the note into 0..0x3E by moving it one octave and recording the shift code;
            // for example, freq 100 gives -2 from freqToNotenum and is stored as 10 with
            // MLD_OCTSHIFT_DOWN.
            if(chNoteNum[ch]<0){
                chNoteNum[ch]+=12;
                chOctShift[ch]=MLD_OCTSHIFT_DOWN;
            } else if(chNoteNum[ch]>MLD_NOTERANGE_MAX){
                chNoteNum[ch]-=12;
                chOctShift[ch]=MLD_OCTSHIFT_UP;
            } else {
                chOctShift[ch]=MLD_OCTSHIFT_NONE;
            }
        }
    }

    void setChTone(int ch,int tone){
        if((ch<NUM_OF_TRACKS)&(ch>=0)){
            // outFrameSeq uses the tone as a toneBank index, so it must be 0..15 whenever the
            // channel is output.
            chTone[ch]=tone;
        }
    }
	
    void setChNoiseMode(int ch,boolean sw){
        if((ch<NUM_OF_TRACKS)&(ch>=0)){
            chNoiseMode[ch]=sw;
        }
    }
	
    void doFrame(){
        // With sound disabled, frames are neither buffered nor counted, so a partly filled buffer
        // waits until sound is enabled again.
        if(!soundEnable){
			return;
		}
        outFrameSeq();
        frameCount++;
        if(frameCount>=frameBufCount){
            playMld(getMld());
            frameCount=0;
        }
    }
	
    private void playMld(byte[] mld){
        // Except in modes 2 and 3, each stream goes to the presenter not used last time; only that
        // newly selected presenter is stopped before reuse.
        if(!((soundMode==MODE_ROHM)|(soundMode==MODE_FUETREK))){ 
            if(ap==presenter0){
                ap=presenter1;
            } else {
                ap=presenter0;
            }
        }
        MediaSound s=MediaManager.getSound(mld);
        // Exceptions from use or stop are ignored, and setSound and play still run.
        try{
            s.use();
            ap.stop(); 
        } catch(Exception e){
        }
        ap.setSound(s);
        ap.play();
    }
	
    private byte[] getMld(){
        // The end-of-track sequence is appended before the sizes are computed, so they include it.
        for(int i=0;i < MLDSEQ_EOT.length;i++){
            mldOutBuf[mldOutCnt++]=MLDSEQ_EOT[i];
        }
		
        // Writes two big-endian sizes: the count of bytes after offset mldHeader.length+8, at
        // mldHeader.length+4, and the whole stream's count minus 8, at offset 4. With a 30-byte
        // mldHeader and mldOutCnt 100, bytes 34..37 get 62 and bytes 4..7 get 92.
        int dataSize=mldOutCnt - mldHeader.length - 8;
        mldOutBuf[mldHeader.length+4]=(byte)(dataSize>>24);
        mldOutBuf[mldHeader.length+5]=(byte)(dataSize>>16);
        mldOutBuf[mldHeader.length+6]=(byte)(dataSize>>8);
        mldOutBuf[mldHeader.length+7]=(byte)(dataSize>>0);

        mldOutBuf[4]=(byte)((mldOutCnt - 8)>>24);
        mldOutBuf[5]=(byte)((mldOutCnt - 8)>>16);
        mldOutBuf[6]=(byte)((mldOutCnt - 8)>>8);
        mldOutBuf[7]=(byte)((mldOutCnt - 8)>>0);
		
        // Clearing the field makes the next outFrameSeq allocate a fresh buffer with the headers.
        byte[] buf=mldOutBuf;
        mldOutBuf=null;
        return buf;
    }
	
    private void outFrameSeq(){
        // Bytes per output channel: 12 for the patch, volume and note events, plus 4 for pan in
        // stereo mode and 4 for tone in preset mode, so a frame adds at most 80 bytes.
        int NOTE_ON_SIZE=12;
        int FRAME_SIZE_INCLUDES_OUT_CH=0;
        int[] prevNoteLegato=new int[NUM_OF_TRACKS];
        boolean[] outputEnable=new boolean[NUM_OF_TRACKS];

        // A new buffer holds mldHeader followed by trackHeader; trackHeader stays null until
        // setMode accepts a mode.
        if(mldOutBuf==null){
            mldOutBuf=new byte[SIZE_OF_OUTBUF];
            System.arraycopy(mldHeader,0,mldOutBuf,0,mldHeader.length);
            System.arraycopy(trackHeader,0,mldOutBuf,mldHeader.length,trackHeader.length);
            mldOutCnt=mldHeader.length+trackHeader.length;
        }

        if(soundStereo){
            NOTE_ON_SIZE+=4;
        }
        if(soundMode==MODE_PRESET){
            NOTE_ON_SIZE+=4;
        }
        
        for(int i=0;i < NUM_OF_TRACKS;i++){
            // A channel is output only when it is enabled and its volume is above 0.
            if((chEnable[i])&(chVolume[i] > 0)){
                FRAME_SIZE_INCLUDES_OUT_CH+=NOTE_ON_SIZE;
                outputEnable[i]=true;
            }
        }
        // 出力対象となるトラックがない場合：NOPシーケンス
        if(FRAME_SIZE_INCLUDES_OUT_CH==0){
            for(int i=0;i < MLDSEQ_NOP.length;i++){
                mldOutBuf[mldOutCnt++]=MLDSEQ_NOP[i];
            }
            return;
        } 

       // 音程変化なし：レガートシーケンス
        for(int i=0;i < NUM_OF_TRACKS;i++){
            // The legato value is 0 only when the channel was output last frame and its note
            // changed, otherwise 1, making the note event's third byte 3 or 4. The previous-output
            // flag is updated for every channel, output or not.
            if((chPrevOutput[i])&(chNoteNum[i]!=chPrevNoteNum[i])){
                prevNoteLegato[i]=0x00;
            }else{
                prevNoteLegato[i]=0x01;
            }
            chPrevOutput[i]=outputEnable[i];
        }
		
		// トラック毎に出力
        for(int i=0;i < NUM_OF_TRACKS;i++){
            // The channel index fills the top two bits of each event's data byte, leaving 6 bits
            // for the value, so volume 70 is written as 70&0x3F=6.
            int trackNum=i << 6;
            if(outputEnable[i]){  
				// 音色
                if(soundMode==MODE_PRESET){
                    mldOutBuf[mldOutCnt++]=0x00;
                    mldOutBuf[mldOutCnt++]=-0x01;
                    mldOutBuf[mldOutCnt++]=-0x1F;
                    mldOutBuf[mldOutCnt++]=(byte)(trackNum|0x02|(((toneBank[chTone[i]] >> 6) & 0x01)));
                }
				// パン【軽音楽部モードの時】
                if(soundStereo){
                    mldOutBuf[mldOutCnt++]=0x00;
                    mldOutBuf[mldOutCnt++]=-0x01;
                    mldOutBuf[mldOutCnt++]=-0x1D;
                    mldOutBuf[mldOutCnt++]=(byte)(trackNum|(chPan[i]&0x3F));
                }
				// パッチ番号
                mldOutBuf[mldOutCnt++]=0x00;
                mldOutBuf[mldOutCnt++]=-0x01;
                mldOutBuf[mldOutCnt++]=-0x20;
                mldOutBuf[mldOutCnt++]=(byte)(trackNum|(toneBank[chTone[i]]&0x3F));
				// ボリューム
                mldOutBuf[mldOutCnt++]=0x00;
                mldOutBuf[mldOutCnt++]=-0x01;
                mldOutBuf[mldOutCnt++]=-0x1E;
                mldOutBuf[mldOutCnt++]=(byte)(trackNum|(chVolume[i]&0x3F));
				// 音程
                mldOutBuf[mldOutCnt++]=0x00;
                // The 6-bit mask fits the 0..0x3E range setChFreq keeps; the octave-shift code
                // fills the low 2 bits of the last byte.
                mldOutBuf[mldOutCnt++]=(byte)(trackNum|(chNoteNum[i]&0x3F));
                mldOutBuf[mldOutCnt++]=(byte)(0x03+prevNoteLegato[i]);
                mldOutBuf[mldOutCnt++]=(byte)(0xFC|(chOctShift[i]&0x03));
				// チェックエリアにも前回の音程を保持しておく
				chPrevNoteNum[i]=chNoteNum[i];
            }
        }
        // Sets the leading byte of this frame's first event to 3 while the others stay 0, so every
        // frame, empty or not, starts with the same leading value as the NOP sequence.
        mldOutBuf[mldOutCnt - FRAME_SIZE_INCLUDES_OUT_CH]=0x03;
    }
	
    private int freqToNotenum(int freq){ 
        int noteNum=0,octaveShift=0;
        if(freq==0){
            noteNum=NOTENUM_SILENT;
            return noteNum;
        }
        // This folds freq into 1710..3419 by doubling or halving, counting octaves. For 440: 880,
        // then 1760, shift 2; 1760 is below 1812, so note is 0+12*(4-2)=24.
        if(freq < PITCHRANGE_LOWER){
            while(freq < PITCHRANGE_LOWER){
                freq *= 2;
                octaveShift++;
            }
        } else if(freq >= PITCHRANGE_HIGHER){
            while(freq >= PITCHRANGE_HIGHER){
                freq /= 2;
                octaveShift--;
            }
        }
        // The folded frequency is always below 3420, the last entry, so the loop always sets
        // noteNum. For example, 100 folds to 3200 with shift 5 and is first below 3228 at index
        // 10, giving 10+12*(4-5)=-2.
        for(int i=0;i < 12;i++){
            if(freq < PITCH_LIST[i]){
                noteNum=i+12 * (4 - octaveShift);
                break;
            }
        }
        // Notes below -12 or above 74 become silent; setChFreq then shifts the rest by one octave
        // into range.
        if((noteNum < (NOTE_RANGE_MIN-12))|(noteNum > (NOTE_RANGE_MAX-12))){ 
            noteNum=NOTENUM_SILENT;
        }
        return noteNum;
    }
    private byte[] loadLocalResouce(String path){
        // The file is read to its end into 2048 bytes and trimmed to the count read. After an
        // IOException the result holds what was read before it.
        byte[] bin=new byte[2 * 1024];
        int r=0,n;
        try{
            InputStream is=Connector.openDataInputStream(path);
            // A file longer than 2048 bytes is cut there, since a zero-length read returns 0 and
            // ends the loop.
            while((n=is.read(bin,r,bin.length - r))>0){
                r+=n;
            }
            is.close();
        } catch(IOException e){
            System.out.println("loadLocalResouce:" + e.toString());
        }
        byte[] buf=new byte[r];
        System.arraycopy(bin,0,buf,0,buf.length);
        return buf;
    }
}
