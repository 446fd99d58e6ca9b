package com.talrabex.insight.core.util;

/** Constants shared by the Insight components. */
public interface CoreConstants
{
}
