/*
 * Subclasses BaseProvider without changes, so every behavior comes from BaseProvider.
 */
package com.renvovan.service.common;

import provider.BaseProvider;

public final class ApkProvider extends BaseProvider {
}
