/*
 * A callback that receives a BeforeBasedataSetValueEvent before a base-data value is set.
 */
package kd.bos.form.field.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface BeforeBasedataSetValueListener {
    void beforeBasedataSetValue(BeforeBasedataSetValueEvent beforeBasedataSetValueEvent);
}
