/*
 * URL entry that carries a caller-set long timestamp; toString keeps UrlEntry's title-space-URL
 * format.
 */
package coco.mobile;

public class TimestampedUrlEntry extends UrlEntry {
	
	private long timestamp;
	
	public void setTimestamp(long timestamp) { 
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() { 
		return timestamp;
	}
	
	@Override
	public String toString() {
		
		return super.getTitle() + " " + super.getUrl();
	}
	
}
