package com.cydanex.utils;

import java.util.UUID;

public class SystemUtils
{
    /**
     * One random identifier for this process.
     */
    public static final UUID globalUUID = UUID.randomUUID();
}
