/*
 * Reads stored blocks from a URL by giving StoredDataProviderStream an opener that calls
 * openStream afresh on each open and wraps the result in a DataInputStream. Every index scan and
 * query therefore fetches the content again from its start. The identifier is the full URL text.
 */
package com.cydanex.dataflow.storeddata.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

public class StoredDataProviderUrl extends StoredDataProviderStream {
    private static final class UrlStreamReader extends DataInputStream implements IStreamReader {
        public UrlStreamReader(URL url) throws IOException {
            super(url.openStream());
        }
    }

    public StoredDataProviderUrl(final URL url) {
        super(new IStreamReaderOpener() {
            @Override
            public final String identifier() {
                return url.toString();
            }

            @Override
            public final IStreamReader open() throws IOException {
                return new UrlStreamReader(url);
            }
        });
    }
}
