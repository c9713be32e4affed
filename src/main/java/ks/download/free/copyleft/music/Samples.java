package ks.download.free.copyleft.music;

/**
 * Fixed sample tracks that AudioPlayerService.getTitle() and getAlbumart() read by window index:
 * the title, and the album art link as description.
 */
public final class Samples {

    public static final class Sample {
        public final String title;
        public final String description;

        Sample(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    public static final Sample[] SAMPLES = {
            new Sample("Sample 1", "https://imgjam1.jamendo.com/albums/s120/120221/covers/1.100.jpg"),
            new Sample("Sample 2", "https://imgjam1.jamendo.com/albums/s120/120222/covers/1.100.jpg"),
            new Sample("Sample 3", "https://imgjam1.jamendo.com/albums/s120/120223/covers/1.100.jpg")
    };
}
