package nl.zenvaro.util.io;

import java.io.OutputStream;

/**
 * Stand-in for the outside library's TeeOutputStream: writes to two streams at once.
 */
public class TeeOutputStream extends org.apache.commons.io.output.TeeOutputStream {

    public TeeOutputStream(OutputStream out, OutputStream branch) {
        super(out, branch);
    }
}
