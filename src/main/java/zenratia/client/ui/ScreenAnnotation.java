/*
 * Holds one on-screen text annotation: text computed from an expression, plus font, scale, angle,
 * colour, shadow colour, anchor and an enabled flag. The text is changed through setExpression and
 * each other setting through its setter, and each setting can be read and watched through a
 * version reference. Callers pass named value suppliers to update, which re-evaluates the text
 * expression and reports whether it changed. The object converts to and from JSON through a
 * Jackson jr mapper whose provider writes ColorRGBA values as r, g, b, a objects.
 */
package zenratia.client.ui;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.api.ReaderWriterProvider;
import com.fasterxml.jackson.jr.ob.api.ValueWriter;
import com.fasterxml.jackson.jr.ob.impl.JSONWriter;
import com.google.common.base.MoreObjects;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import zenratia.text.VersionedExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hold the details of a screen annotation.
 * Each setting lives in a VersionedHolder so that views can poll references and redraw only
 * what changed.
 */
public class ScreenAnnotation {

    static Logger log = LoggerFactory.getLogger(ScreenAnnotation.class);

    /**
     * A 70%-opaque colour used at first and whenever setColor receives null.
     */
    public static final ColorRGBA DEFAULT_COLOR = new ColorRGBA( 25f/255f, 20f/255f, 17f/255f, .7f ); 

    /**
     * Built once and shared; the provider supplies only a ColorRGBA writer and leaves other types
     * to Jackson jr's default handling.
     */
    private static final JSON MAPPER = JSON.std.with( new CustomReaderWriterProvider() );
    private static final Pattern PARAMETERS = Pattern.compile( "(?<!\\\\)\\$(\\w+)|\\$\\{(.*?)\\}" );

    private VersionedExpression text;
    private VersionedHolder<String> font = new VersionedHolder<>("Interface/Fonts/Default.fnt");
    private VersionedHolder<Float> scale = new VersionedHolder<>(1f);
    private VersionedHolder<Float> angle = new VersionedHolder<>(0f);
    private VersionedHolder<ColorRGBA> color = new VersionedHolder<>(DEFAULT_COLOR);
    /**
     * Starts null, and setShadowColor stores null as given, unlike setColor.
     */
    private VersionedHolder<ColorRGBA> shadowColor = new VersionedHolder<>(null);
    private VersionedHolder<Vector2f> anchor = new VersionedHolder<>(new Vector2f( 1, -1 ));
    private VersionedHolder<Boolean> enabled = new VersionedHolder<>(Boolean.TRUE);

    // Jackson JR requires an empty constructor
    private ScreenAnnotation() {
        // Delegates with null text, so a bean built from JSON starts from a null expression until
        // its setters run.
        this( null );
    }

    public ScreenAnnotation( String text ) {
        this.text = new VersionedExpression( text );
    }

    public void setEnabled( Boolean enabled ) {
        this.enabled.updateObject(enabled);
    }

    public Boolean getEnabled() {
        return enabled.getObject();
    }

    public VersionedReference<Boolean> createEnabledRef() {
        return enabled.createReference();
    }

    public void setFont( String font ) {
        this.font.updateObject(font);
    }

    public String getFont() {
        return font.getObject();
    }

    public VersionedReference<String> createFontRef() {
        return font.createReference();
    }

    public void setScale( float scale ) {
        this.scale.updateObject(scale);
    }

    public float getScale() {
        return scale.getObject();
    }

    public VersionedReference<Float> createScaleRef() {
        return scale.createReference();
    }

    public void setAngle( float angle ) {
        this.angle.updateObject(angle);
    }

    public float getAngle() {
        return angle.getObject();
    }

    public VersionedReference<Float> createAngleRef() {
        return angle.createReference();
    }

    public void setAnchor( Vector2f anchor ) {
        this.anchor.updateObject(anchor);
    }

    public Vector2f getAnchor() {
        return anchor.getObject();
    }

    public VersionedReference<Vector2f> createAnchorRef() {
        return anchor.createReference();
    }

    public void setColor( ColorRGBA color ) {
        // Null is replaced by DEFAULT_COLOR, so this holder never holds null.
        this.color.updateObject(color == null ? DEFAULT_COLOR : color);
    }

    public ColorRGBA getColor() {
        return color.getObject();
    }

    public VersionedReference<ColorRGBA> createColorRef() {
        return color.createReference();
    }

    public void setShadowColor( ColorRGBA shadowColor ) {
        this.shadowColor.updateObject(shadowColor);
    }

    public ColorRGBA getShadowColor() {
        return shadowColor.getObject();
    }

    public VersionedReference<ColorRGBA> createShadowColorRef() {
        return shadowColor.createReference();
    }

    public boolean update( Map<String, Supplier<Object>> values ) {
        // Returns the expression's own change result; the map gives the suppliers the expression
        // reads by name.
        return text.update(values);
    }

    public void setExpression( String expression ) {
        this.text.setExpression(expression);
    }

    public String getExpression() {
        return text.getExpression();
    }

    public String getText() {
        return text.getObject();
    }

    public VersionedReference<String> createValueRef() {
        return text.createReference();
    }

    public String toJson() {
        try {
            // Jackson jr writes the bean properties found through the public getters; an
            // IOException is rethrown unchecked with the annotation's description.
            return MAPPER.asString(this);
        } catch( IOException e ) {
            throw new RuntimeException( "Error serializing:" + this, e );
        }
    }

    public static ScreenAnnotation fromJson( String json ) {
        try {
            // Builds the object with the private no-argument constructor and fills it through the
            // setters that match the JSON fields.
            return MAPPER.beanFrom(ScreenAnnotation.class, json);
        } catch( IOException e ) {
            throw new RuntimeException( "Error deserializing:" + json, e );
        }
    }

    @Override
    public String toString() {
        // Scale, shadow colour and the enabled flag are left out of this description.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add( "text", text )
                .add( "font", font.getObject() )
                .add( "angle", angle.getObject() )
                .add( "anchor", anchor.getObject() )
                .add( "color", color.getObject() )
                .toString();
    }

    private static class ColorWriter implements ValueWriter {
        @Override
        public Class<?> valueType() {
            return ColorRGBA.class;
        }
        /**
         * Writes the four float channels as one JSON object, for example
         * {"r":1.0,"g":0.5,"b":0.0,"a":1.0}.
         */
        public void writeValue(JSONWriter context, JsonGenerator g, Object v) throws IOException  {
            ColorRGBA value = (ColorRGBA)v;
            g.writeStartObject();
            g.writeNumberField("r", value.r);
            g.writeNumberField("g", value.g);
            g.writeNumberField("b", value.b);
            g.writeNumberField("a", value.a);
            g.writeEndObject();
        }
    }

    private static class CustomReaderWriterProvider extends ReaderWriterProvider {
        @Override
        public ValueWriter findValueWriter(JSONWriter writeContext, Class<?> type) {
            // Matches the exact class only; returning null hands every other type back to the
            // default handling.
            if( type == ColorRGBA.class ) {
                return new ColorWriter();
            }
            return null;
        }
    }

}
