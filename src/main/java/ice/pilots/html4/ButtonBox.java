/*
 * An inline-block box whose block field starts out as the box itself.
 */
package ice.pilots.html4;

class ButtonBox extends CSSBox {
    CSSBox block = this;

    ButtonBox(DElement el, CSSAttribs css, CSSLayout layout) {
        super(el, css, INLINE_BLOCK, layout);
    }
}
