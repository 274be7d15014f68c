package teldevio.project.menutiumdelivery.entities;

/**
 * A stored picture: its path in storage and its download URL.
 */
public class Image {

    private String path;
    private String url;

    public Image() {
    }

    public Image(String path, String url) {
        this.path = path;
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
