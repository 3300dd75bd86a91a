package unnamed;

import kotlin.jvm.internal.PropertyReference0;

public class FieldGetter extends PropertyReference0 {
    public FieldGetter(Object owner, Class type, String name, String desc, int field) {
        super(owner, type, name, desc, field);
    }

    @Override
    public Object get() {
        return getGetter().call();
    }
}
