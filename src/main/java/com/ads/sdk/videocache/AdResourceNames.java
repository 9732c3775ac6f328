/*
 * Holds the file and directory names of the video ad's image resources as string constants. The
 * icon names and frameNames are bare file names. videoAdResDir is the directory that
 * BitmapLoader.loadVideoAdBitmap inserts between the app's files directory and such a name.
 */
package com.ads.sdk.videocache;

public class AdResourceNames {

    public static final String copyDrawableDir = "copydrawable";

    public static final String adsModelDir = "adsmodel";

    public static final String closeIcon = "v_close.png";

    public static final String downloadIcon = "v_download.png";

    public static final String soundIcon = "v_sound.png";

    public static final String noSoundIcon = "v_nosound.png";

    public static final String playIcon = "v_play.png";

    public static final String skipIcon = "v_skip.png";

    public static final String scaleIcon = "v_scale.png";

    public static final String scaleMiniIcon = "v_scalemini.png";

    /**
     * Thirty-one frame names ordered by number: index 0 is v_j00001.png and index 30 is
     * v_j00031.png, so index i maps to frame number i + 1.
     */
    public static final String[] frameNames = {
            "v_j00001.png",
            "v_j00002.png",
            "v_j00003.png",
            "v_j00004.png",
            "v_j00005.png",
            "v_j00006.png",
            "v_j00007.png",
            "v_j00008.png",
            "v_j00009.png",
            "v_j00010.png",
            "v_j00011.png",
            "v_j00012.png",
            "v_j00013.png",
            "v_j00014.png",
            "v_j00015.png",
            "v_j00016.png",
            "v_j00017.png",
            "v_j00018.png",
            "v_j00019.png",
            "v_j00020.png",
            "v_j00021.png",
            "v_j00022.png",
            "v_j00023.png",
            "v_j00024.png",
            "v_j00025.png",
            "v_j00026.png",
            "v_j00027.png",
            "v_j00028.png",
            "v_j00029.png",
            "v_j00030.png",
            "v_j00031.png"
    };
    public static final String biddingIcon = "v_biddingx.png";

    public static final String videoAdResZip = "videoAdRes.zip"; // videoAdRes.zip

    public static final String videoAdResDir = "videoAdRes"; // videoAdRes

}
