/*
 * Write-only holder for a location fix kept as five strings. toString is the only way the values
 * are read back: it joins them into one bracketed line, and any field that was never set prints as
 * "null".
 */
package app.terminal;

public class GpsSource {
    private String latitude;
    private String longitude;
    private String time;
    private String radius;
    private String message;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "GpsSource [latitude=" + latitude + ", lontitude=" + longitude + ", time=" + time + ", radius=" + radius + ", msg=" + message + "]";
    }
}
