/*
 * Collects everything written to a servlet output stream in the bos byte buffer; isReady is always
 * true and listeners are ignored.
 */
package elnetor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class ByteArrayServletOutputStream extends ServletOutputStream {

    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    public void write(int b) throws IOException {
        bos.write(b);
    }

    public boolean isReady() {
        return true;
    }

    public void setWriteListener(javax.servlet.WriteListener writeListener) {
    }

}
