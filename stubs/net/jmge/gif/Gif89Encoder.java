/*
 * Stand-in for the GIF encoder library net.jmge.gif, which no registry serves. Only the members
 * this project calls: addFrame and encode. The GIF is written by javax.imageio.
 */
package net.jmge.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Gif89Encoder {
	private final List<Gif89Frame> frames = new ArrayList<Gif89Frame>();

	public void addFrame(Gif89Frame frame) {
		frames.add(frame);
	}

	public void encode(OutputStream out) throws IOException {
		if (frames.isEmpty() || !ImageIO.write(frames.get(0).getImage(), "gif", out)) {
			throw new IOException("no GIF written");
		}
		out.flush();
	}
}
