package com.pellarix.framework.http;

/**
 * Hook for request analysis, accepted by the builders.
 */
public interface HttpAnalysisInterceptor {
}
