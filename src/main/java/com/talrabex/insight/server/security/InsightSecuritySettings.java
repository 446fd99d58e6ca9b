package com.talrabex.insight.server.security;

/** The security settings that the user server hands to the InsightUserManager. */
public class InsightSecuritySettings
{
}
