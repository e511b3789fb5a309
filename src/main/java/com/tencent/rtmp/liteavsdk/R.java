package com.tencent.rtmp.liteavsdk;

public final class R {
    public R() {
    }

    public static final class string {
        public static final int fps = 2131230996;
        public static final int vdec = 2131231033;
        public static final int app_name = 2131230952;
        public static final int N_A = 2131230916;
        public static final int show_info = 2131231023;
        public static final int TrackType_timedtext = 2131230920;
        public static final int TrackType_subtitle = 2131230919;
        public static final int TrackType_metadata = 2131230918;
        public static final int TrackType_video = 2131230922;
        public static final int TrackType_audio = 2131230917;
        public static final int TrackType_unknown = 2131230921;
        public static final int v_cache = 2131231032;
        public static final int a_cache = 2131230939;
        public static final int bit_rate = 2131230967;
        public static final int tcp_speed = 2131231024;
        public static final int load_cost = 2131230999;
        public static final int seek_cost = 2131231020;
        public static final int seek_load_cost = 2131231021;
        public static final int ijkplayer_dummy = 2131230998;
        public static final int sample = 2131231019;
        public static final int mi_player = 2131231012;
        public static final int recent = 2131231018;
        public static final int VideoView_error_text_invalid_progressive_playback = 2131230930;
        public static final int VideoView_error_text_unknown = 2131230931;
        public static final int VideoView_error_button = 2131230929;
        public static final int VideoView_ar_4_3_fit_parent = 2131230924;
        public static final int VideoView_ar_match_parent = 2131230928;
        public static final int VideoView_ar_16_9_fit_parent = 2131230923;
        public static final int VideoView_ar_aspect_wrap_content = 2131230927;
        public static final int VideoView_ar_aspect_fill_parent = 2131230925;
        public static final int VideoView_ar_aspect_fit_parent = 2131230926;
        public static final int VideoView_render_none = 2131230936;
        public static final int VideoView_render_texture_view = 2131230938;
        public static final int VideoView_render_surface_view = 2131230937;
        public static final int VideoView_player_none = 2131230935;
        public static final int VideoView_player_AndroidMediaPlayer = 2131230932;
        public static final int VideoView_player_IjkMediaPlayer = 2131230934;
        public static final int VideoView_player_IjkExoMediaPlayer = 2131230933;
        public static final int media_information = 2131231000;
        public static final int mi_length = 2131231009;
        public static final int mi_media = 2131231010;
        public static final int mi__selected_subtitle_track = 2131231002;
        public static final int mi__selected_video_track = 2131231003;
        public static final int mi__selected_audio_track = 2131231001;
        public static final int mi_bit_rate = 2131231004;
        public static final int mi_channels = 2131231005;
        public static final int mi_sample_rate = 2131231015;
        public static final int mi_codec = 2131231006;
        public static final int mi_profile_level = 2131231013;
        public static final int mi_pixel_format = 2131231011;
        public static final int mi_resolution = 2131231014;
        public static final int mi_frame_rate = 2131231007;
        public static final int mi_language = 2131231008;
        public static final int mi_type = 2131231017;
        public static final int mi_stream_fmt1 = 2131231016;
        public static final int toggle_player = 2131231025;
        public static final int toggle_ratio = 2131231026;
        public static final int toggle_render = 2131231027;
        public static final int close = 2131230992;
        public static final int settings = 2131231022;
        public static final int exit = 2131230995;
        public static final int tracks = 2131231028;

        public string() {
        }
    }

    public static final class id {
        public static final int none = 2131558423;
        public static final int fill = 2131558443;

        public id() {
        }
    }
}
