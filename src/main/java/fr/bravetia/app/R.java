package fr.bravetia.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int cream = 2131034170;

    public static int forest = 2131034217;

    public static int ink = 2131034220;

    public static int mint = 2131034991;

    public static int orange = 2131035049;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher = 2131165354;

    private drawable() {
    }
  }

  public static final class string {
    public static int app_name = 2131623966;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_BraveTia = 2131690168;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {
    }
  }
}
