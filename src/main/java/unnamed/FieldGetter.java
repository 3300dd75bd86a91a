/*
 * A zero-argument Kotlin property reference whose get() returns the value by invoking the bound
 * property's reflected getter.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference0;

public class FieldGetter extends PropertyReference0 {
    public FieldGetter(Object owner, Class type, String name, String desc, int flags) {
        super(owner, type, name, desc, flags);
    }

    @Override
    public Object get() {
        return getGetter().call();
    }
}
