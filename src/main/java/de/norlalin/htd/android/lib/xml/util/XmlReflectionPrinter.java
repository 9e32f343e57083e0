package de.norlalin.htd.android.lib.xml.util;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import de.norlalin.htd.android.lib.util.LogHelper;

/**
 * Turns objects into text and XML back into objects. Classes annotated for Simple XML (@Root) are
 * written as XML without prolog and read back by fromXml; other objects are listed field by field
 * for the log. A String is returned as it is.
 */
public final class XmlReflectionPrinter {

    private XmlReflectionPrinter() {
    }

    public static String print(Object object) {
        if (object == null || object instanceof String) {
            return (String) object;
        }
        if (object.getClass().isAnnotationPresent(Root.class)) {
            try {
                StringWriter writer = new StringWriter();
                new Persister(new Format(0)).write(object, writer);
                return writer.toString();
            } catch (Exception e) {
                LogHelper.logErrorException("XmlReflectionPrinter", "cannot write " + object.getClass().getName(), e);
            }
        }
        return printFields(object);
    }

    /**
     * Reads XML written by print; elements the class does not know are skipped. Unreadable XML
     * gives null.
     */
    public static Object fromXml(Class<?> type, String xml) {
        try {
            return new Persister().read(type, xml, false);
        } catch (Exception e) {
            LogHelper.logErrorException("XmlReflectionPrinter", "cannot read " + type.getName(), e);
            return null;
        }
    }

    private static String printFields(Object object) {
        StringBuilder sb = new StringBuilder(object.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                try {
                    sb.append(field.getName()).append('=').append(field.get(object));
                } catch (IllegalAccessException e) {
                    sb.append(field.getName()).append("=?");
                }
            }
        }
        return sb.append('}').toString();
    }
}
