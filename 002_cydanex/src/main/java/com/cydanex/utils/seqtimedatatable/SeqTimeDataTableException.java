package com.cydanex.utils.seqtimedatatable;

/**
 * Exception for error conditions in Sequence Time Data Table implementations.
 */
public class SeqTimeDataTableException extends Exception
{
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public SeqTimeDataTableException(String message)
    {
        super(message);
    }
    
    public SeqTimeDataTableException()
    {
        super();
    }
}
