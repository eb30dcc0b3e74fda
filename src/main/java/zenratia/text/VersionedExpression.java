package zenratia.text;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

/**
 *  A text with $name or ${name} parameters that are replaced by the
 *  values given to update().  \$ stands for a literal $.  A name with
 *  no value is left as written; a null value gives an empty string.
 */
public class VersionedExpression implements VersionedObject<String> {

    private static final Pattern PARAMETERS = Pattern.compile("\\\\\\$|\\$(\\w+)|\\$\\{(.*?)\\}");

    private String expression;
    private Map<String, Supplier<Object>> values = Collections.emptyMap();
    private String text;
    private long version;

    public VersionedExpression( String expression ) {
        setExpression(expression);
    }

    public void setExpression( String expression ) {
        this.expression = expression == null ? "" : expression;
        evaluate();
    }

    public String getExpression() {
        return expression;
    }

    /**
     *  Evaluates the expression with the new values and returns true
     *  if the resulting text changed.
     */
    public boolean update( Map<String, Supplier<Object>> values ) {
        this.values = values;
        return evaluate();
    }

    private boolean evaluate() {
        Matcher m = PARAMETERS.matcher(expression);
        StringBuilder sb = new StringBuilder();
        while( m.find() ) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String replacement;
            if( name == null ) {
                replacement = "$";
            } else if( values.containsKey(name) ) {
                Object value = values.get(name).get();
                replacement = value == null ? "" : String.valueOf(value);
            } else {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        String s = sb.toString();
        if( s.equals(text) ) {
            return false;
        }
        text = s;
        version++;
        return true;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public String getObject() {
        return text;
    }

    @Override
    public VersionedReference<String> createReference() {
        return new VersionedReference<>(this);
    }

    @Override
    public String toString() {
        return "VersionedExpression[" + expression + "]";
    }
}
