package com.cydanex.utils;

import java.util.Collection;

public class StringUtils
{
    /**
     * Joins the items' strings with the separator, e.g. merge([1, 2], " ") gives "1 2".
     */
    public static String merge(Collection<?> items, String separator)
    {
        StringBuilder sb = new StringBuilder();
        for (Object item : items)
        {
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }
}
