package unnamed;

public class FieldGetter extends PropertyReferenceBase {
    public FieldGetter(Object owner, Class type, String name, String desc, int field) {
        super(owner, type, name, desc, field);
    }

    @Override
    public Object get() {
        return getGetter().call();
    }
}
