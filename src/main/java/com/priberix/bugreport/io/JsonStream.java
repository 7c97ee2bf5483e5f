/*
 * Extends Gson's JsonWriter to leave out null-valued members and to return itself from name(), so
 * calls chain into its own value overloads. It can also embed Streamable objects or copy a file's
 * text straight into the output.
 */
package com.priberix.bugreport.io;

import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;

public class JsonStream extends JsonWriter {
    private final Writer out;

    JsonStream(Writer out) {
        super(out);
        setSerializeNulls(false);
        this.out = out;
    }

    /**
     * The covariant return type lets stream.name(...).value(streamable) resolve to the overloads
     * declared here.
     */
    @Override
    public JsonStream name(String name) throws IOException {
        super.name(name);
        return this;
    }

    public interface Streamable {
        void toStream(JsonStream stream) throws IOException;
    }

    public void value(Streamable streamable) throws IOException {
        if (streamable == null) {
            nullValue();
        } else {
            streamable.toStream(this);
        }
    }

    /**
     * Flushes pending writer output, then copies the file's characters straight to the underlying
     * writer, bypassing JsonWriter, so the content is neither escaped nor validated.
     */
    public void value(File file) throws IOException {
        super.flush();

        FileReader in = null;
        try {
            in = new FileReader(file);
            IoUtil.copy(in, out);
        } finally {
            IoUtil.closeQuietly(in);
        }
        out.flush();
    }
}
