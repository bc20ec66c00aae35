package com.e1c.g5rt.numbering.local.internal;

import java.io.Closeable;

/*
    Local numbering handle: close() освобождает ресурсы
    и не бросает IOException.
*/
public interface NumberingHandle extends Closeable
{
	/**
	 * Dropping the throws clause lets try-with-resources callers skip catching IOException.
	 */
	@Override
	void close();
}
