package com.bridelin.storageServer.cloudStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

public class CloudBinaryObjectStorageTest
{
    @Test
    public void readingIntoALargerArrayStopsAtTheRequestedLength() throws Exception
    {
        CloudStorageProvider l_provider = (CloudStorageProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { CloudStorageProvider.class }, (p_proxy, p_method, p_args) -> {
                if (p_method.getName().equals("fileExists"))
                    return true;
                if (p_method.getName().equals("startReadingFromFile"))
                    return new ByteArrayInputStream(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
                return null;
            });
        CloudBinaryObjectStorage l_storage = new CloudBinaryObjectStorage(l_provider, "7", 100);
        l_storage.openBinaryObjectForRead(7);
        byte[] l_bytes = new byte[10];
        assertEquals(4, l_storage.getBytes(0, l_bytes, 0, 4));
        assertEquals(4, l_storage.getBytes(4, l_bytes, 0, 4));
        assertArrayEquals(new byte[] { 4, 5, 6, 7 }, Arrays.copyOf(l_bytes, 4));
    }
}
