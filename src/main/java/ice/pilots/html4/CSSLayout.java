/*
 * Builds a tree of CSS boxes from a document's DOM, lays it out, paints it and routes mouse and
 * key events to the boxes and their DOM nodes. layout rebuilds the tree through generate only when
 * doc.mutation differs from the value saved at the last build, then sizes the root box, collects
 * floats, and lays out fixed and positioned boxes. paint and getBoxAt both walk the same layers:
 * fixed boxes, positioned boxes, floats and then the normal flow. Hover and press state lives in
 * the prevMove and prevDown fields, which handleEvent updates and layout replays after a reflow.
 * Most work on the tree is done under the object returned by getLock.
 */
package ice.pilots.html4;

import ice.w3c.dom.Node;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS layout engine.
 * <p> Uses a <@link CSSMatcher> to generate a tree of <@link CSSBox>-es
 * for a given <@link DDocument>, lays that tree out, paints it and
 * dispatches mouse and key events to the boxes and their DOM nodes.
 */
public class CSSLayout
{

  static boolean forceGC;  // for consistency verifications.
  static {
    try {
	// Boolean.getBoolean reads a system property; when set, generate calls System.gc twice before
	// walking the DOM.
	forceGC = Boolean.getBoolean("ice.browser.forcegc");
    } catch (Throwable e) {
	// If reading the property throws, GC forcing is switched on rather than off.
	forceGC = true;
    }
  }

  int[] breaks = new int[1000];
/*****************************************************************
 *** Constants
 *****************************************************************/ 
   static final byte PSEUDO_NONE = 0;
   /**
    * The pseudo-class values are distinct bits, but getDynamicStyle uses them as array indexes and
    * maps PSEUDO_FOCUS (4) to index 3.
    */
   static final byte PSEUDO_HOVER = 1;
   static final byte PSEUDO_ACTIVE = 2;
   static final byte PSEUDO_FOCUS = 4;
   static final byte PSEUDO_BEFORE = 8;
   static final byte PSEUDO_AFTER = 16;

   // Layout lock
   private Object layout_lock = new Object();
 
/*****************************************************************
 *** Packages variables, visible only within the current package  
 ****************************************************************/

   /** The root of the CSS tree built for <@link
     CSSLayout.doc>. */	
   protected CSSBox topBox = null;
   /** The document this layout is built for. */
   protected DDocument doc;
   /** Used to build the nodes of the CSS tree. */
   protected CSSMatcher matcher;
   /** Creates embedded object painters and loads background images. */
   protected ObjectPool objectPool;
   /** Receives reflow, repaint, cursor and scroll requests. */
   CSSLayoutListener listener;

   /**
    * When true, visitElement does not cache the created box on its element, so print layouts leave
    * the screen boxes on the elements alone.
    */
   protected boolean inPrintMode = false;

   OutlinePainter outlinePainter = new OutlinePainter();

   /** Value of <var>doc.mutation</var> the current box tree was built for. */
   private int mutation = 0;
   /**
    * Changed only through setZoom, which rejects values below 64 or above 4000.
    */
   int zoom = 256;

   boolean doImageAnimation = true;

   /** Map containing the <it>dynamic</it> styles. Keys are <@link DNode>-s;
     the associated values are arrays of <@link CSSAttribs>. */
   Hashtable dynamicStyles = new Hashtable();

   /**
    * Counter state is scoped per subtree: gen_r removes any counters reset while visiting a child
    * once that child's subtree has been scanned.
    */
   private Counters counters = new Counters();

   /**
    * Set by resetCounters while a child is being visited, then taken over and nulled by gen_r
    * right after the visit.
    */
   private Vector resetedCounters = null;

   /**
    * The box new children are attached to during generation; visitTextNode may replace it, so
    * gen_r reads it back after each visit.
    */
   private CSSBox curParentBox;

   /**
    * Extra boxes produced for an element during its visit; gen_r attaches them and resets these
    * fields to null before recursing.
    */
   CSSBox pseudoBefore = null;

   CSSBox pseudoAfter = null;

   /** Replacement parent boxes for top level boxes, consumed by <@link gen_r>. */
   Hashtable substBoxes = new Hashtable();

   private FloatPainter floatPainter = new FloatPainter();
   private FixedPainter fixedPainter = new FixedPainter();
   BoxList boxList = new BoxList();

   /**
    * Anchor names are stored lower-cased, and getRefPos lower-cases its argument, so lookups
    * ignore case.
    */
   private Hashtable anchors = new Hashtable();
   private String waitForRef = null; // anchor to scroll to once it is laid out

  CSSBox focusedBox = null;
  private FocusManager focusManager = null;

  private boolean fixedBackgrounds = false;

  DRange selection;
  boolean somethingSelected;

  /**
   * True after clear or before the first build; layout uses it to skip a second clear before
   * generate.
   */
  private boolean cleared = true;

  int maxOutlineWidth = 0;

  private Vector undisplayedIFrames;

  private boolean printback = true;

/*****************************************************************
 *** Methods
 *****************************************************************/


   /**
    * Constructs a CSSLayout instance.
    * 
    * @param matcher
    */
   CSSLayout(DDocument doc, CSSMatcher matcher)
   {
      // The selection object is taken from the document once and reused; clear and clearSelection
      // only empty it.
      this.doc = doc;
      this.matcher = matcher;
      this.selection = doc.getSelection();      
   }

   void addAbsoluteBox(CSSBox box)
   {
     boxList.addChild(box);
   }

   /**
    * Sets the listener for the CSS layout events.
    */
   public void addCSSLayoutListener(CSSLayoutListener listener)
   {
      this.listener = listener;
   }

   void addFixedBox(CSSBox box)
   {
     fixedPainter.add(box);
   }

   void addRelativeBox(CSSBox box)
   {
     boxList.addChild(box);
   }

   public void checkAutoLayout()
   {
      // Only requests a reflow; the tree is actually rebuilt later by layout.
      if (doc.mutation != mutation) listener.reqReflow();
   }

   void clear()
   {
     clear(true);
   }

   /*
    * Drops the CSS tree structure and all state derived from it.
    */
   private void clear(boolean notify)
   {
      // marks the layout as dirty
      mutation = 0;
      // layout calls clear(false), so the listener is asked to clear only when clear is called
      // from outside a reflow.
      if (listener != null && notify) { 
	listener.setCursor(Cursor.DEFAULT_CURSOR);
	listener.reqClear(); 
      }


      synchronized (getLock()) {
	prevDownBox = null; 
	prevMoveBox = null;
	prevDownNode = null;
	prevMoveNode = null;
        selection.empty();
        dynamicStyles.clear();
        anchors.clear();
        counters.clear();
	// old box tree must be destroyed properly
	if (topBox != null) {
	  ((CSSBox)topBox).dispose();
	  topBox = null;
	}
	curParentBox = null;
	focusedBox = null;
	floatPainter.clear();
	fixedPainter.clear();
	boxList.clear();
	if (focusManager != null) focusManager.clearElements();
	fixedBackgrounds = false;
	outlinePainter.clear();
	cleared = true;
      }  // end synchronized layout
   }

   public void clearSelection()
   {
     if (somethingSelected) {
       selection.empty();
       somethingSelected = false;
       listener.reqRepaint();
     }
   }

   public boolean containsFixedBoxes()
   {
     if (fixedPainter != null) {
       // A fixed background image also counts, because it must be redrawn whenever the view
       // scrolls.
       return !fixedPainter.isEmpty() || fixedBackgrounds;
     } else {
       return false;
     }
   }

   protected CSSBox createObjectBox(ObjectPainter painter)
   {
      // The painter and box point at each other; generate attaches the box returned here under the
      // replaced element's box.
      ObjectBox box = new ObjectBox(painter, this);
      painter.setBox(box);
      return box;
   }

   /*
    * Releases all the resources used by this layout
    */
   void dispose()
   {
      topBox = null;
      matcher = null;
      objectPool = null;
      listener = null;
      dynamicStyles.clear();
      curParentBox = null;
      resetedCounters = null;
      pseudoBefore = null;
      pseudoAfter = null;
      floatPainter.clear();
      fixedPainter.clear();
      boxList.clear();
      selection.empty();
      anchors.clear();
      waitForRef = null;
      focusedBox = null;
      focusManager = null;
   }

   private void doApplyDynamicStyle(CSSBox box, int styleId)
   {
      if (box == null) return;

      // Styles of a button are applied to its inner block box rather than to the wrapper.
      if (box instanceof ButtonBox) {
	box = ((ButtonBox)box).block;
      }
      box.applyDynamicStyle(styleId);
      // nested with focus
      if (styleId == 7) {
	// When hover leaves any box, id 21 is applied again to the focused box, which is the id
	// setFocusedBox applies to a box that gains focus.
	if (focusedBox != null) {
	  focusedBox.applyDynamicStyle(21);
	}
      }
      if (styleId == 22) {
	// When the focused box loses focus and it has a hover style other than its current one, the
	// hovered box gets id 5 again, so its hover look survives the focus change.
	if (focusedBox != null) {
	  CSSAttribs a = getDynamicStyle(focusedBox, PSEUDO_HOVER);
	  if (a != null && focusedBox.css != a) { // focusedBox has hover style
	    if (prevMoveBox != null) {
	      prevMoveBox.applyDynamicStyle(5);
	    }
	  }
	}
      }
   }


   private Point eventPos = new Point();

   private CSSBox prevMoveBox;
   private CSSBox prevDownBox;
   private DNode prevMoveNode;
   private DNode prevDownNode;

   private long clickTimeStamp;

   private int prevMoveX = -1;
   private int prevMoveY;
   private int prevMoveScrollX;
   private int prevMoveScrollY;

   private Rectangle tmp = new Rectangle();  // scratch rectangle for sel_accept
   private int sel_y1;
   private int sel_y2;

   private final void doMouseMove(DOMUIEvent e, int x, int y, int scrollX, int scrollY)
   {
     	// eventPos receives the position relative to the box found, which is what the dispatched
     	// events carry.
     	CSSBox newMoveBox = getBoxAt(x, y, scrollX, scrollY, eventPos);

      DNode newMoveNode = null;
      if (newMoveBox != null) {
		      if (newMoveBox instanceof ObjectBox) {
						// An object box can map a point to another node, for example an area of an
						// image map; then nodeAfterMap records the object's own node.
						newMoveNode = ((ObjectBox)newMoveBox).getDomNode(eventPos.x, eventPos.y);
						if (newMoveNode != newMoveBox.getDomNode())
				    e.nodeAfterMap = newMoveBox.getDomNode();
	    } else {
				newMoveNode = newMoveBox.getDomNode();
			}
		}

      CSSBox prevMoveBox = this.prevMoveBox;
      DNode prevMoveNode = this.prevMoveNode;
      
      // Staying over the same box and node yields a plain move event on that node; otherwise out
      // and over events are produced instead.
      if (newMoveBox == prevMoveBox && newMoveNode == prevMoveNode)
      {
		if (newMoveNode != null) {
		  e.setPosX(eventPos.x) ;
		  e.setPosY(eventPos.y) ;
		  newMoveNode.dispatchEvent(e);
		}
      }
      else
      {

      if (prevMoveNode != null) {
		    // The mouse-out event is a copy of the move event whose relatedNode is the node being
		    // entered, or null if none.
		    DOMUIEvent newE = (DOMUIEvent)doc.createDOMEvent(7); // mouse out
			  newE.copyFrom(e);
			  newE.typeId = 7;
			  if (prevMoveNode instanceof DAreaElement && prevMoveBox != null) {
					  newE.nodeAfterMap = prevMoveBox.getDomNode();
					  listener.setCursor(Cursor.DEFAULT_CURSOR);
					}
			  newE.relatedNode = newMoveNode;
			  prevMoveNode.dispatchEvent(newE);
		  }

      // A box with its own cursor (cursor >= 0) set it on entry, so leaving it resets the cursor.
      if (prevMoveBox != null && prevMoveBox.css.cursor >= 0) listener.setCursor(Cursor.DEFAULT_CURSOR);
      doApplyDynamicStyle(prevMoveBox, 7);

      if (newMoveNode != null) {
        DOMUIEvent newE = (DOMUIEvent)doc.createDOMEvent(5); // mouse over
			  newE.copyFrom(e);
			  newE.typeId = 5;
			  if (newMoveNode instanceof DAreaElement && newMoveBox != null) {
				  newE.nodeAfterMap = newMoveBox.getDomNode();
				  listener.setCursor(Cursor.HAND_CURSOR);
        }
        newE.setPosX(eventPos.x) ;
        newE.setPosY(eventPos.y) ;
        newE.relatedNode = prevMoveNode;
        newMoveNode.dispatchEvent(newE);
      }
      
      doApplyDynamicStyle(newMoveBox, 5);
      if( newMoveBox != null && newMoveBox.css.cursor >= 0)
      {
        listener.setCursor(newMoveBox.css.cursor);
      }
      }

      // Remembered so that layout can replay a mouse-over at the same spot once the tree has been
      // rebuilt.
      this.prevMoveBox = newMoveBox;
      this.prevMoveNode = newMoveNode;
      this.prevMoveX = x;
      this.prevMoveY = y;
      this.prevMoveScrollX = scrollX;
      this.prevMoveScrollY = scrollY;

   }

   private final void doMouseOut(DOMUIEvent event)
   {
     CSSBox prevMoveBox = this.prevMoveBox;
     DNode prevMoveNode = this.prevMoveNode;

		 if (prevMoveNode != null) {
				// The incoming out event is forwarded unchanged to the node last hovered, if any.
				prevMoveNode.dispatchEvent(event);
			}

      if (prevMoveBox != null && prevMoveBox.css.cursor >= 0) listener.setCursor(Cursor.DEFAULT_CURSOR);
      doApplyDynamicStyle(prevMoveBox, event.typeId);

      this.prevMoveBox = null;
      this.prevMoveNode = null;

			// -1 tells layout that the pointer has left, so no hover is replayed after the next
			// reflow.
			this.prevMoveX = -1;
   }


   /**
    * Called with newEv false and a null event from layout, in which case hover styles and cursor
    * are updated but no DOM event is dispatched.
    */
   private final void doMouseOver(DOMUIEvent event, int x, int y, int scrollX, int scrollY, boolean newEv)
   {
     CSSBox newMoveBox = getBoxAt(x, y, scrollX, scrollY, eventPos);

      DNode newMoveNode = null;
      if (newMoveBox != null) {
			  if (newMoveBox instanceof ObjectBox) {
						newMoveNode = ((ObjectBox)newMoveBox).getDomNode(eventPos.x, eventPos.y);
						if (newMoveNode != newMoveBox.getDomNode() && event != null)
				      event.nodeAfterMap = newMoveBox.getDomNode();
			    }	else {
				    newMoveNode = newMoveBox.getDomNode();
			    }
		  }

      if (newMoveNode != null) {
        if(newEv) {
          event.setPosX(eventPos.x) ;
          event.setPosY(eventPos.y) ;
          newMoveNode.dispatchEvent(event);
        }
      }
      
      doApplyDynamicStyle(newMoveBox, 5);

      if( newMoveBox != null && newMoveBox.css.cursor >= 0)
        listener.setCursor(newMoveBox.css.cursor);

      prevMoveBox = newMoveBox;
      prevMoveNode = newMoveNode;
      this.prevMoveX = x;
      this.prevMoveY = y;
      this.prevMoveScrollX = scrollX;
      this.prevMoveScrollY = scrollY;
   }

   /*
    * Finds the CSS box created for the given DOM node.
    */
   CSSBox findCSSBox(DNode node)
   {
      // climb up until the parent is an element (or there is none)
      while (!(node.getParentDNode()==null || node.getParentDNode() instanceof DElement))
	{
	  // Climbs past ancestors whose parent is not an element, stopping at a node with an element
	  // parent or no parent.
	  System.out.println("if parent" );
	  node=(DNode) node.getParentDNode();
	}

      CSSBox cssb=null ;

      if (node.getParentDNode()!=null) {
        // The box cached on the parent element by visitElement is returned directly when present;
        // the tree searches below run only without it.
        cssb=((DElement)node.getParentDNode()).hack_box ;
      }


      if (cssb != null) return cssb;

        // The fallback searches the normal flow, fixed boxes, floats and positioned boxes in that
        // order, matching by DOM node identity.
        CSSBox box = find_r(topBox, node);
        if( box == null )
        { box = find_inpainter(fixedPainter, node); }
        if( box == null )
        { box = find_inpainter(floatPainter, node); }
        if( box == null )
        { box = boxList.findCSSBox(node); }

      return box ;
    }

   /** Use a recursive algorithm to find a text node under the
     param <var>node</var>, searching forward or backward, which is in
     the set of selectable nodes checked with <@link sel_accept>.
   */
   private final DNode findTextNode_r(DNode node, boolean forward)
   {
      // A text node is returned as is; elements are searched depth first, and a text node found
      // below is returned only if sel_accept lets it through.
      if (node == null || node instanceof DTextNode) return node;
      DNode child,n;
      if (forward)
      {
				for (child=node.first; child !=null; child =child.next)
				{
					if ((n = findTextNode_r(child, forward)) != null && sel_accept(n,forward)) return n;
	  
				}	
				return null ;
      }
      else
      {
				// Backward search walks children from last to first, so it returns the last text
				// node accepted.
				for (child=node.last; child !=null; child =child.prev)
				{
					if ((n = findTextNode_r(child, forward)) != null && sel_accept(n,forward)) return n;
				}
      }
      return null ;
    }

   private CSSBox find_inpainter(FloatPainter fp, DNode node) {
     CSSBox r = null;
     CSSBox cb;
     cb = fp.getFirst();
     // Each painter entry is the root of a subtree, searched with find_r until a match is found.
     while( cb != null && r == null ) {
       r = find_r(cb, node); cb = cb.next;
     }

     return r;
   }

   private CSSBox find_r(CSSBox box, DNode node)
   {
     if (box == null) return null;
     if (box.getDomNode() ==  node) return box;

     CSSBox cb = box.getFirstChild();
     CSSBox r = null;
     while(cb != null && r == null) {
       r= find_r(cb, node);
       cb = cb.next;
     }
     return r;
   }


  /** Used only by <@link generate>*/
   private void gen_r(DNode parent, CSSBox parentBox, Vector objectBoxes)
   {
      // Start scanning parent DNode children
      Vector reseted = null;
      for(DNode child = parent.getFirstDChild(); child != null; child = child.next) {

	// Only top-level boxes (no parent box) can be swapped, and each replacement is removed from
	// substBoxes once used.
	if (parentBox.parentBox == null && !substBoxes.isEmpty()) {
	  CSSBox sb = (CSSBox)substBoxes.get(parentBox);
	  if (sb != null) {
	    substBoxes.remove(parentBox);
	    parentBox = sb;
	  }
	}

	CSSBox box = null;
	// The parent is published in curParentBox for the visit methods, then read back because
	// visiting a text node may move it.
	curParentBox = parentBox;
	if (child instanceof DElement)
	{
	  DElement childElement = (DElement)child;
	  if (childElement.isReplacedElement()) {
		  // visitObjectElement always returns null, so children of replaced elements are never
		  // scanned.
		  box = visitObjectElement(childElement, objectBoxes);
		} else box = visitElement(childElement);
	} else if (child instanceof DTextNode) {
	  box = visitTextNode((DTextNode)child);
	}
	parentBox = curParentBox;

	// A reset made while visiting this child stays in force only for the child's subtree.
	if (resetedCounters != null) {
	  reseted = resetedCounters;
	  resetedCounters = null;
	}


	if (box != null)
	{
	  if (pseudoBefore != null) {
	    CSSBox pseudo=pseudoBefore;
	    pseudoBefore = null;
	    // The box returned by addChild becomes the box whose children are scanned next.
	    box = box.addChild(pseudo);
	  }
	  if (pseudoAfter != null) {
	    CSSBox pseudo1=box;
	    CSSBox pseudo=pseudoAfter;
	    pseudoAfter = null;
             // The after box is added only after the children have been generated, so it ends up
             // as the last child of pseudo1.
             gen_r(child, box, objectBoxes);  // Recursive call to scan the node's children
             pseudo1.addChild(pseudo);

	  } else {
             gen_r(child, box, objectBoxes);  // Recursive call to scan the node's children
	  }
	}
	if (reseted != null) {
	  // Undoes this child's counter resets before the next sibling is visited.
	  counters.removeCounters(reseted);
	  reseted = null;

	}


      }
   }


   private void generate()
   {
     long gentime = System.currentTimeMillis() ;
     int mut;
     int numImages = 0;

     Vector objectBoxes = new Vector();
     synchronized (getLock()) {
	    prevDownBox = null;
	    prevMoveBox = null;
	    prevDownNode = null;
	    prevMoveNode = null;
	    // Captured before building; it is stored in mutation only at the end, so a document change
	    // during generation leaves the layout stale. Example: doc.mutation moves from 5 to 6
	    // mid-build, mutation becomes 5, and checkAutoLayout asks for another reflow.
	    mut = doc.mutation;

	    focusedBox = null;
	    dynamicStyles.clear();
	    anchors.clear();
	    counters.clear();
	    floatPainter.clear();
	    fixedPainter.clear();
	    boxList.clear();
	    maxOutlineWidth = 0;
	    // The matcher is prepared before any box is created.
	    matcher.build();

	    DElement documentElement=(DElement)doc.getDocumentElement() ;
	    if (documentElement==null)
		return ;

	    curParentBox = null;
	    // The root box is created with no parent box.
	    topBox = visitElement(documentElement);
	    if (CSSLayout.forceGC) { 
	      System.gc(); 
	      System.gc();
	    }
	    // Start CSS tree algorithm
	    gen_r(documentElement, topBox, objectBoxes);
	    curParentBox = null;
	    // Replacements not consumed during this pass are dropped.
	    substBoxes.clear();
	    cleared = false;
	  } // end synchronized(layout_lock)
     // Embedded object painters are created after the lock is released, between beginCreating and
     // endCreating.
     if (objectPool != null) {
       objectPool.beginCreating();

       DNodeList iframes = ((DNodeList)doc.getIFrames());
       int length = iframes.getLength();
       for (int i = 0; i < length; i++) {
	 DElement dn = (DElement)iframes.item(i);
	 // creating iframe painters with no box so they are not lost
	 ObjectPainter op = objectPool.createEmbeddedObjectPainter(dn);
	 if (op != null) {
	   op.setBox(null);
	 }
       }
       int len =  objectBoxes.size();
       // Each replaced-element box collected by visitObjectElement gets an object box as a child
       // when the pool can create a painter for its element.
       for (int i=0; i != len; i++){
         CSSBox cssb = (CSSBox)objectBoxes.elementAt(i) ;
         DElement dn = (DElement)cssb.getDomNode();
         if (dn != null) {  // some cssbox can has null domNode
         ObjectPainter op = objectPool.createEmbeddedObjectPainter(dn) ;
         if (op != null) {
	   CSSBox b = createObjectBox(op);
           cssb.addChild(b);
         }
         }
       }
       objectPool.endCreating();

     }

    objectBoxes.removeAllElements();

     gentime = System.currentTimeMillis() - gentime ;
     mutation = mut;
    doc.notifyLayoutBuilt();
   }

   /*
    * Looks up the box at the given position: fixed boxes first, then
    * positioned boxes, floats and finally the normal flow.
    */
   public CSSBox getBoxAt(int x, int y, int scrollX, int scrollY, Point eventPos)
   {
     CSSBox result = null;
     // Fixed boxes are tested in view coordinates and the others in document coordinates. Example:
     // x=10, y=50, scrollY=300 tests fixed boxes at (10,50) and the rest at (10,350).
     result = fixedPainter.getBoxAt(x, y, eventPos);
     if (result == null) result = boxList.getBoxAt(x+scrollX, y+scrollY, eventPos);
     if (result == null) result = floatPainter.getBoxAt(x+scrollX, y+scrollY, eventPos);
     if (result == null && topBox != null)
      result = ((CSSBox)topBox).getBoxAt(x+scrollX, y+scrollY, eventPos);

     return result;
   }

   String getCounterValue(String name, boolean top, String separator, int style) {
     return counters.getCounterValue(name, top, separator, style);
   }

   CSSAttribs getDynamicStyle(CSSBox box, int pseudo) {
     DNode dn = box.getDomNode();
     if (dn == null) return null;
     // The array is indexed by pseudo value; a missing entry or an index past the array's end
     // gives null.
     CSSAttribs[] ca = (CSSAttribs[]) dynamicStyles.get(dn);

     // Example: PSEUDO_HOVER (1) reads ca[1], PSEUDO_ACTIVE (2) reads ca[2], PSEUDO_FOCUS (4)
     // reads ca[3].
     if (pseudo == 4) pseudo = 3;
     if (ca != null && pseudo >= 0 && pseudo < ca.length) {
       return ca[pseudo];
     } else {
       return null;
     }
   }

  FocusManager getFocusManager() {
    return focusManager;
  }


   public int getHeight()
   {
      if (topBox == null) return 0;
      return ((CSSBox)topBox).height;
   }

   Object getLock() {
     return layout_lock;
   }


   public boolean getPrintBack()
   {
     return printback; 
   }

   /*
    * Looks in <var>anchors</var> for the box named <var>ref</var> and
    * returns its absolute y position, or -1 if there is none.
    */
   int getRefPos(String ref)
   {
     synchronized(getLock()) {
        // Returns the top of the anchor's box in document coordinates, which postLayout uses as
        // the scroll position.
        CSSBox b = (CSSBox)anchors.get(ref.toLowerCase());
	if (b == null) return -1;
	Point p = new Point();
	b.findAbsolutePosition(p);
	return p.y;
      }
   }

   public int getWidth()
   {
      if (topBox == null) return 0;
      return ((CSSBox)topBox).width;
   }


   public int getZoom()
   {
      return zoom;
   }


   /*
    * EXTERNAL AWT EVENT HANDLING
    */
   public void handleEvent(DOMUIEvent e)
   {
     // Events are ignored until a tree has been built.
     if (topBox == null) return;

     int x = e.getPosX() ;
     int y = e.getPosY() ;
     int scrollX = e.getScrollX() ;
     int scrollY = e.getScrollY() ;

      switch (e.typeId) {
      case 3 : // mouse press
	// A press goes to whatever was hovered at the last move, using the box-relative position saved
	// then in eventPos.
	prevDownBox = prevMoveBox;
	prevDownNode = prevMoveNode;
	if (prevDownNode != null) {
	  e.setPosX(eventPos.x) ;
	  e.setPosY(eventPos.y) ;
	  prevDownNode.dispatchEvent(e);
	}
	if (prevDownBox != null) {
	  prevDownBox.applyDynamicStyle(e.typeId);
	}
  	break;
      case 4: // mouse release
	if (prevMoveNode != null) {
	  e.setPosX(eventPos.x) ;
	  e.setPosY(eventPos.y) ;
	  prevMoveNode.dispatchEvent(e);
	  if (prevDownBox != null) {
	    prevDownBox.applyDynamicStyle(e.typeId);
	  }

	  // A click is produced only when release happens over the node that received the press.
	  if (prevMoveNode == prevDownNode) {
	    int typeId = 1; // click
	    long now = System.currentTimeMillis();
	    // Two clicks within 300 ms form a double click, and the timestamp is reset to 0 so a third
	    // click starts a new pair. Example: clicks at 1000 and 1200 make a double click; one at
	    // 1350 is a single click because 1350 - 0 >= 300.
	    if (now - clickTimeStamp <  300 )
	    {
				typeId = 2; // double click
				clickTimeStamp = 0;
	    } else {
				clickTimeStamp = now;
	    }

	    DOMUIEvent newE = (DOMUIEvent)doc.createDOMEvent(typeId);
	    newE.copyFrom(e);
	    newE.typeId = typeId;
	    prevMoveNode.dispatchEvent(newE);
	  }
	}
	prevDownBox = null;
	prevDownNode = null;
	break;
      case 5: // mouse over
  	doMouseOver(e, x, y, scrollX, scrollY, true);
	break;
      case 6: // mouse move
  	doMouseMove(e, x, y, scrollX, scrollY);
	break;
      case 7: // mouse out
		doMouseOut(e);
		break;
      case 8: // key events
      case 9:
      case 10: {
	DNode node = null;
	// Key events go to the focused box's node, or to the document body when nothing is focused.
	if( focusedBox != null ) { node = focusedBox.getDomNode(); }
	if( node == null ) {
	  node = (DNode) doc.getBody();
	}
	if( node != null )
	{
	  node.dispatchEvent(e);
	}
	break;
	}
      }
      doc.pilot.afterAWTEventHandling();
    }

   void incCounters(Vector names) {
     counters.incCounters(names);
   }

   boolean isLayoutValid() {
     // Without a listener no reflow can be requested, so the layout is reported valid.
     if (listener == null) return true;
     if (doc.mutation == mutation) return true;
     else return false;
   }

  /*
   * Rebuilds the box tree if the document changed, then lays it out
   * for the given width and height.
   */
   public void layout(int width, int height)
   {
      if (listener != null) listener.setCursor(Cursor.DEFAULT_CURSOR);
      doc.notifyLayoutBegin();
      if (mutation != doc.mutation)
      {
				// clear(false) drops the old tree without asking the listener to clear during the
				// reflow.
				if (cleared == false) clear(false);
				generate();
      }
      synchronized (getLock()) {
	// Floats are collected again on every layout, because they depend on the width.
	floatPainter.clear();
	if (topBox == null) {
	  doc.notifyLayoutEnd();
	  return;
	}
	((CSSBox)topBox).calcMinMaxWidths();
	((CSSBox)topBox).ox = 0;
	((CSSBox)topBox).oy = 0;
	((CSSBox)topBox).width = width;
	// A fresh float manager spans the full width; after the root box is laid out, its height is
	// extended by fm.skipTill so floats that reach below the content still fit.
	FloatManager fm = FloatManager.newFloatManager(0, width);
	((CSSBox)topBox).layout(width, height, fm);
	((CSSBox)topBox).height += fm.skipTill(((CSSBox)topBox).height);
	CSSBox floater = fm.getFirstFloater();
	if (floater != null) floatPainter.add(floater);
	fm.dispose();
	fixedPainter.layout(width, height);
	
	boxList.layout((CSSBox)topBox);
	
	// The root box is widened to its minimum width when the requested width is too small. Example:
	// width 600 and minWidth 750 give a root width of 750, which getWidth then reports.
	if (width < ((CSSBox)topBox).minWidth && ((CSSBox)topBox).width < ((CSSBox)topBox).minWidth) {
	  ((CSSBox)topBox).width = ((CSSBox)topBox).minWidth;
	}
      }
      if( focusManager != null )
      {
	focusManager.layoutComplete();
      }
      doc.notifyLayoutEnd();
      // After a rebuild prevMoveBox is null; if the pointer was still inside (prevMoveX != -1),
      // hover is reapplied at the last known position.
      if (prevMoveX != -1 && prevMoveBox==null) doMouseOver(null, prevMoveX, prevMoveY, prevMoveScrollX, prevMoveScrollY, false);
      doc.pilot.afterAWTEventHandling();
    }

   public void paint(Graphics g)
   {
      // Outlines are collected while boxes paint and drawn last, on top of everything else.
      outlinePainter.clear();

      synchronized (getLock()) {
	if (topBox != null) {
	  int width = getWidth();
	  int height = getHeight();
	  Rectangle clip = g.getClipBounds();

	  ((CSSBox)topBox).paintBackground(g, clip, 0, 0, width, height, 0);
	  floatPainter.paintNegativeZ_Indices(g);
	  ((CSSBox)topBox).paint(g);
  	floatPainter.paintPositiveZ_Indices(g);
  	boxList.paint(g);
	  outlinePainter.paint(g);
	}
      }
   }

   public void paintCallback(Graphics g, ObjectPainter op)
   {
     op.draw(g);
   }

   public void paintFixed(Graphics g)
   {
      // Fixed boxes are painted separately so the caller can draw them in view coordinates.
      if (fixedPainter != null) {
	     fixedPainter.paintNegativeZ_Indices(g);
	     fixedPainter.paintPositiveZ_Indices(g);
      }
   }

   /*
    * Scrolls to the awaited anchor once it has been laid out.
    */
  public void postLayout()
  {
    if (waitForRef != null) {
      int ypos = getRefPos(waitForRef);
      // A negative position means the anchor is not laid out yet; waitForRef is kept and checked
      // again after the next layout.
      if (ypos >= 0) {
				waitForRef = null;
				if (listener != null) listener.setScrollPosition(0, ypos);
      }
    }
  }

   private CSSBox postProcessBox(CSSBox box)
   {
      if (box instanceof TextBox) return box.parentBox;
      return box;
   }

   void resetCounters(Vector names) 
   {
     // Recorded so gen_r can remove these counters once the current element's subtree is done.
     resetedCounters = names;
     counters.resetCounters(names);
   }

   void resetCounters(Vector names, String value) 
   {
     resetedCounters = names;
     counters.resetCounters(names, value);
   }

  private final boolean sel_accept(DNode dn, boolean forward) {
    TheView view = (TheView)dn.doc.getDefaultView();
    CSSBox box = view.getCSSBox(dn);
    if (box == null) return false;
    tmp.x = 0;
    tmp.y = 0;
    tmp.width = 0;
    tmp.height = 0;
    box.findBoundingBox(tmp);
    // Accepts a box that overlaps the selected vertical band, with strict bounds. Example:
    // sel_y1=100, sel_y2=200; a box at y=190, height 20 is accepted, one at y=200 is not.
    if (tmp.y + tmp.height > sel_y1 && tmp.y < sel_y2) {
      return true;
    }
    
    return false;
  }



  public void setFocusManager(FocusManager focusManager)
  {
    this.focusManager = focusManager;
  }




   void setFocusedBox(CSSBox box)
   {
      // The old focused box gets id 22 and the new one id 21; either call is skipped for a null
      // box.
      doApplyDynamicStyle(focusedBox, 22);
      focusedBox = box;
      doApplyDynamicStyle(focusedBox, 21);
   }



   void setObjectPool(ObjectPool pool)
   {
      objectPool = pool;
   }


   public void setPrintBack(boolean printback)
   {
      this.printback = printback;
   }

  /*
    Selects the text between two view positions; only text boxes can
    start or end a selection.
    @param x1 mouse position at press time
    @param x2 mouse current position
   */
  public void setSelection(int x1, int y1, int x2, int y2, int sx, int sy) {
    TheView view = (TheView)doc.getDefaultView();
    TextBox box;
    DNode start, end;
    start = end = null;
    int startstart, endstart;  // text offsets
    startstart = endstart = 0;
    Point p = new Point();
    // The band used by sel_accept is kept in document coordinates by adding the vertical scroll.
    sel_y1 = y1 + sy;
    sel_y2 = y2 + sy;
    // scan box tree for start
    CSSBox cb = getBoxAt(x1, y1, sx, sy, p);
    if (cb == null || !(cb instanceof TextBox)) {

    } else {
      box = (TextBox)cb;
      start = box.getDomNode();
      // The boolean passed tells getCharacterIndex whether the drag goes to the right; the end
      // point gets the opposite test.
      startstart = box.getCharacterIndex(p.x, (x2-x1 > 0));
    }
   
    // scan box tree for end
    p.y = 0;
    p.x = 0;
    cb = getBoxAt(x2, y2, sx, sy, p);    
    if (cb == null || !(cb instanceof TextBox)) {

    } else {
      box = (TextBox)cb;
      end = box.getDomNode();
      endstart = box.getCharacterIndex(p.x, (x2-x1 < 0));
    }

    // If either point is not over a text box, the call returns and the previous selection is left
    // untouched.
    if (start == null || end == null) return;

    selection.setRange(start, startstart, end, endstart);    

    somethingSelected = true;
    listener.reqRepaint();
    
  }

   void setWaitForRef(String ref) {
     this.waitForRef = ref;
   }


  public void setZoom(int z)
  {
		// Out-of-range values are ignored; an accepted value bumps doc.mutation so the next layout
		// rebuilds the tree.
		if (z < 64 || z > 4000) return;
    zoom = z;
		doc.mutation++;
    validateLayout();
  }



  /**
   * Requests a reflow if the document changed since the last layout,
   * otherwise a repaint.
   */
  void validateLayout() {
    if (listener == null) return;
    if (doc.mutation != mutation) listener.reqReflow();
    else listener.reqRepaint();
  }

   /*
    * Builds the CSS box of an element using the attached
    * instance <@link CSSMatcher> as a "factory".
    */
   private final CSSBox visitElement(DElement el)
   {
      CSSBox box = matcher.createCSSBox(el, curParentBox, this);
      if( box != null ) {
				// Caching the box on the element lets findCSSBox skip the tree search; in print
				// mode the element keeps its existing box.
				if (!inPrintMode)
				  ((DElement)el).hack_box = box;
				if (el.isFocusable() && focusManager != null) { focusManager.registerNewElement(box,el); }
				if (el.tagId == 1) { // anchor element
		    	String name = el.getAttribute(63); // name attribute
		    	// Anchors are indexed by lower-cased name for getRefPos; with duplicate names the
		    	// later box wins.
		    	if( name != null ) anchors.put(name.toLowerCase(), box);
				}
				if (box.css.background_image != null && objectPool != null) {
		    	if ((box.css.background_params & 4) != 0) { // fixed background
						fixedBackgrounds = true;
					}
		    	// Background images are loaded only when printback is on, although a fixed
		    	// background is flagged either way.
		    	if (printback) objectPool.loadBackgroundImage(box);
				}
      }
      return box;
   }

  /** Called by gen_r() for replaced elements; registers the areas of
    a used image map with the focus manager. Always returns null, so
    the children of the element are not scanned. */
   final CSSBox visitObjectElement(DElement el, Vector objectBoxes)
   {
      CSSBox cssBox = visitElement(el);
      if (cssBox != null) {
  	// Collected so generate can attach an object painter box once the tree is complete.
  	objectBoxes.addElement(cssBox);
  	String usemap = el.getAttribute(112); // usemap attribute
  	if(usemap!=null && focusManager!=null)
  	{
  	     // The first character of the usemap value is dropped before looking up the map. Example:
  	     // "#nav" looks up "nav"; a one-character value is ignored.
  	     if (usemap.length() > 1 ) {
	  	Node mapNode = doc.getMaps().namedItem(usemap.substring(1));
	  	if ( mapNode instanceof DMapElement) {
			  DMapElement mapElem = (DMapElement) mapNode;
			  for( int i=0;i< ((DNodeList)mapElem.getAreas()).getLength() ;i++ ) {
	    	    	      focusManager.registerNewElement(cssBox, (DElement)(((DNodeList)mapElem.getAreas()).item(i)));
			  }
			  return null;
	    	}
  	    }
      }
    }
    return null;
  } /* end visitObjectElement */

   private final CSSBox visitTextNode(DTextNode text)
   {
      TextBox box =  new TextBox(text, this);
      // addChild may return a different box, which then becomes the parent for later siblings;
      // returning null keeps gen_r from recursing into the text node.
      curParentBox = curParentBox.addChild(box);
      return null;
   }
}
