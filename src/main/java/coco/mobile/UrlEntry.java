/*
 * Data holder for a stored URL with an id, title and URL. toString joins title and URL with a
 * space and prints null for an unset field.
 */
package coco.mobile;

public class UrlEntry {

	private long id;
	private String title, url;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	@Override
	public String toString() {
		
		return title + " " + url;
	}
	
}
