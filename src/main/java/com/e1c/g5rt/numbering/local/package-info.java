/**
 * Every parameter in this package is non-null unless marked Nullable.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.numbering.local;

import com.e1c.annotations.ParametersAreNonnullByDefault;
