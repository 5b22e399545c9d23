package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020014;

    public static int purple_500 = 0x7f020015;

    public static int purple_700 = 0x7f020016;

    public static int teal_200 = 0x7f020018;

    public static int teal_700 = 0x7f020019;

    public static int white = 0x7f02001c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f04001d;

    public static int ic_launcher_foreground = 0x7f04001e;

    public static int logo_powermix = 0x7f04001f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int add_station = 0x7f0a0000;

    public static int app_name = 0x7f0a0002;

    public static int buffering = 0x7f0a0003;

    public static int channel_desc_playback = 0x7f0a000b;

    public static int channel_name_playback = 0x7f0a000c;

    public static int connecting = 0x7f0a0021;

    public static int copied_to_clipboard = 0x7f0a0022;

    public static int dark_mode = 0x7f0a0023;

    public static int dark_mode_dark = 0x7f0a0024;

    public static int dark_mode_light = 0x7f0a0025;

    public static int dark_mode_system = 0x7f0a0026;

    public static int error = 0x7f0a002b;

    public static int history = 0x7f0a0046;

    public static int live_stream = 0x7f0a0049;

    public static int my_node = 0x7f0a0089;

    public static int pause = 0x7f0a008c;

    public static int play = 0x7f0a008d;

    public static int playing = 0x7f0a008e;

    public static int reconnect = 0x7f0a0091;

    public static int settings = 0x7f0a0093;

    public static int sleep_timer = 0x7f0a0094;

    public static int station_genre = 0x7f0a0098;

    public static int station_name = 0x7f0a0099;

    public static int station_url = 0x7f0a009a;

    public static int stop = 0x7f0a009c;

    public static int stopped = 0x7f0a009d;

    public static int unknown_artist = 0x7f0a00a3;

    public static int unknown_track = 0x7f0a00a4;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f0b000f;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    private xml() {}
  }
}
