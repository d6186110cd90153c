package coco.mobile;

class PipeException extends Exception {

	final PipeServer host;

	PipeException(PipeServer host, String message) {
		super(message);
		this.host = host;
	}
}
