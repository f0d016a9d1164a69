// Stand-in for the maker's net tools library (tools.nettools); written for this build.
package tools.nettools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a stream into another on a background thread. Observers are notified each time the
 * whole percentage of totalBytes copied goes up (the last time at 100).
 */
@SuppressWarnings("deprecation")
public class ProgressMonitoredDataTransferObservable extends Observable {

	private static final Logger logger = LoggerFactory.getLogger(ProgressMonitoredDataTransferObservable.class);

	private static final int BUFFER_SIZE = 64 * 1024;

	private final InputStream in;

	private final OutputStream out;

	private final long totalBytes;

	private final boolean closeStreamsWhenDone;

	private volatile int progressPercentage = 0;

	private Thread worker;

	private boolean done = false;

	private IOException failure;

	/**
	 * @param closeStreamsWhenDone close both streams once the copy ends, whatever its outcome
	 */
	public ProgressMonitoredDataTransferObservable(InputStream in, OutputStream out, long totalBytes,
			boolean closeStreamsWhenDone) {
		this.in = in;
		this.out = out;
		this.totalBytes = totalBytes;
		this.closeStreamsWhenDone = closeStreamsWhenDone;
	}

	public synchronized void startTransfer() {
		if (worker != null) {
			throw new IllegalStateException("Transfer already started");
		}
		worker = new Thread(this::transfer, "data-transfer");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Blocks until the copy ends and rethrows its failure.
	 */
	public synchronized void waitForDone() throws IOException {
		if (worker == null) {
			throw new IllegalStateException("Transfer not started");
		}
		while (!done) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for the transfer");
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	public int getProgressPercentage() {
		return progressPercentage;
	}

	private void transfer() {
		IOException error = null;
		try {
			copy();
		} catch (IOException e) {
			error = e;
		} catch (RuntimeException e) {
			error = new IOException(e);
		} finally {
			if (closeStreamsWhenDone) {
				error = close(in, error);
				error = close(out, error);
			}
		}
		if (error != null) {
			logger.error("Transfer failed: {}", error.getMessage());
		}
		synchronized (this) {
			failure = error;
			done = true;
			notifyAll();
		}
	}

	private void copy() throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long copied = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			copied += read;
			if (totalBytes > 0) {
				advanceTo((int) Math.min(100, copied * 100 / totalBytes));
			}
		}
		out.flush();
		advanceTo(100);
	}

	private void advanceTo(int percentage) {
		if (percentage > progressPercentage) {
			progressPercentage = percentage;
			setChanged();
			notifyObservers(percentage);
		}
	}

	private static IOException close(java.io.Closeable stream, IOException error) {
		try {
			stream.close();
		} catch (IOException e) {
			if (error == null) {
				return e;
			}
			error.addSuppressed(e);
		}
		return error;
	}
}
