package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;

/** Content offered by several sources (channels, catch-up, on demand): the details screen lists them. */
public interface MultipleSources {
    ItvSourcedProgramObject[] getSources();
}
