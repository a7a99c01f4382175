/*
 * Serves stored data from a URL. Each open calls openStream again, so every scan and every block
 * read fetches the resource from its start; the identifier is the full URL text.
 */
package com.cydanex.dataflow.storeddata.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

public class StoredDataProviderUrl extends StoredDataProviderStream
{
    /**
     * DataInputStream supplies the DataInput and Closeable methods that IStreamReader requires.
     */
    private static class StreamReaderImpl extends DataInputStream implements IStreamReader
    {
        public StreamReaderImpl(URL url) throws IOException
        {
            super(url.openStream());
        }
    }
    public StoredDataProviderUrl(final URL url)
    {
        super(new IStreamReaderOpener() {
            @Override
            public String identifier() {
                return url.toString();
            }
            @Override
            public IStreamReader open() throws IOException {
                return new StreamReaderImpl(url);
            }
        });
    }
}
