package com.pelmetro.inplay.utils;

public class Constants {
    public static final String FILE_LEADER = "file://";
    /** Evaluation timestamp part begin **/
    /** allows us to enable/disable evaluation features as well as force expiration */
    public static final boolean IS_EVAL = false;
    /**
     * EvaluationUtil parses this with the pattern yyyy/MM/dd at class load. A value that does not
     * match makes that class fail to initialize.
     */
    public static final String EVAL_EXPIRED_DATE = "2019/09/21"; // yyyy/MM/dd
    /** Evaluation timestamp part end **/

    public static final String GOGO_LS_KEYWORD="gogoinflight";

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_SUBTITLES = 2;
}
