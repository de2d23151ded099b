/*
 * Holds the render-ready data for one map segment and draws it in separate passes chosen by the
 * stage argument. Stage 0 renders the static layers, stage 1 draws filled house triangles and, at
 * zoom 8 or above, their outlines, stages 2 and 4 draw textured label quads with the renderer's
 * font texture, and stage 3 draws station markers. Every pass reads shared values from the
 * renderer (font texture, selected station, render zoom and marker sprites). Any pass that turns
 * off the per-vertex color array turns it back on before leaving. The empty flag starts true, so
 * nothing is drawn until code that fills the buffers clears it.
 */
package ru.quabenia.android.MapRender;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class MapSegmentGL  {
    public int pos;
    GLRenderer renderer;
    public ArrayList<MapLayer> StaticData;
    public MapLayer RoadLayer;
    public ArrayList<road> roads;
    public ArrayList<station> stations;
    public String key;
    public int HouseIndexCount;
    public HashMap <Object, house> houses;
    public boolean empty;
    public int CityId;
    public int Zoom;
    public HashMap<Object, ArrayList<house> > GrHouses;
    public int LastCheckedHouseNum;
    public int pointCount;
    /**
     * HouseVerts holds 2 floats per vertex and is used below zoom 8; HouseVerts3D holds 3 floats
     * per vertex and is used from zoom 8 up.
     */
    public ByteBuffer HouseVerts,HouseVerts3D;
    /**
     * Unsigned short triangle indices into the house vertices, so at most 65536 vertices can be
     * addressed; HouseIndexCount says how many indices are drawn.
     */
    public ByteBuffer indices;
    /**
     * Read as pointCount * 6 unsigned short indices, drawn as line pairs.
     */
    public ByteBuffer HouseLineIdx;

    /**
     * Interleaved per vertex as 3 position floats followed by 2 texture coordinate floats, which
     * is 20 bytes per vertex.
     */
    public ByteBuffer TextVerts;
    public int LetterCount;

    public ByteBuffer StaticText;
    public int StaticLetterCount;

    /**
     * Four unsigned bytes of RGBA per house vertex, in the same order as the vertex buffer in use.
     */
    public ByteBuffer HouseColor;

    public ByteBuffer StaticTextIndices;
    public ByteBuffer TextIndices;


    /**
     * All buffers start null and all counts start at zero, and empty is true, so draw returns null
     * for every stage until the segment is filled.
     */
    public MapSegmentGL(GLRenderer renderer) {
        this.renderer = renderer;
        HouseVerts=null;
        HouseVerts3D=null;
        indices=null;

        TextVerts=null;
        LetterCount=0;

        StaticText=null;
        StaticLetterCount=0;

        HouseColor = null;

        StaticTextIndices=null;
        TextIndices=null;

        LastCheckedHouseNum=-1;
        empty=true;

        RoadLayer=null;

        HouseLineIdx=null;
    }

    // Returns this segment after the static layer stage, null otherwise
    public MapSegmentGL draw (GL10 gl, int stage) {

        // An empty segment draws nothing in any stage.
        if (empty) return null;
        if (stage == 0){
            for (MapLayer layer: StaticData){
                layer.Render(gl);
            }
            return this;
        } else if (stage == 1) {
            // Without geometry or indices there is nothing to draw, so the pass ends before any GL
            // state is changed.
            if (HouseVerts3D==null && HouseVerts==null) return null;
            if (indices==null) return null;
            // HouseIndexCount is passed to glDrawElements, so zero means there are no house
            // triangles to draw.
            if (HouseIndexCount==0) return null;

            // For example, Zoom 7 uses the flat 2-component buffer with no outlines, while Zoom 8
            // switches to the 3-component buffer and also draws the outline lines below.
            if (Zoom<8) {
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, HouseVerts);
            } else {
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, HouseVerts3D);
            }

            // The offset pushes filled faces slightly back in depth, so outlines drawn at the same
            // depth stay visible. It is disabled straight after the fill so that later draws are
            // not shifted.
            gl.glPolygonOffset(1, 1);
            gl.glEnable(GL10.GL_POLYGON_OFFSET_FILL);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE , 0 , HouseColor);
            gl.glDrawElements(GL10.GL_TRIANGLES, HouseIndexCount, GL10.GL_UNSIGNED_SHORT, indices);
            gl.glDisable(GL10.GL_POLYGON_OFFSET_FILL);

            if (Zoom>=8){
                // The color array is turned off so that the constant grey from glColor4f applies
                // to the lines. White and the array are restored afterwards, so later draws use
                // per-vertex colors again.
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                gl.glColor4f(0.3f, 0.3f, 0.3f, 0.8f);
                gl.glLineWidth(1);
                // Each point gives 6 indices, which is 3 segments; for example, pointCount 10
                // gives 60 indices and 30 lines.
                gl.glDrawElements(GL10.GL_LINES, pointCount * 6, GL10.GL_UNSIGNED_SHORT, HouseLineIdx);//Рисуем линии
                gl.glColor4f(1, 1, 1, 1);
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            }
        }  else if (stage==2){
            // Texture setup happens only when there are letters, and the matching check below
            // undoes it, so the state changes always come in pairs.
            if (LetterCount!=0){
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.FontTexture.name);
            }

            if (TextVerts!=null) {
                if (LetterCount != 0) {
                    gl.glEnable(GL10.GL_DEPTH_TEST);
                    // The stride is 3 position floats plus 2 texture floats at 4 bytes each. The
                    // texture coordinates therefore start at byte 12 of each vertex.
                    int stride = 5 * 4;

                    // position() moves the shared buffer, and slice() starts a view at that
                    // offset. One buffer therefore feeds both the vertex pointer and the texture
                    // pointer.
                    gl.glVertexPointer(3, GL10.GL_FLOAT, stride, ((ByteBuffer)TextVerts.position(0)).slice() );
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, ((ByteBuffer)TextVerts.position(12)).slice());
                    // Each letter is a quad made of two triangles, which is 6 indices; for
                    // example, 4 letters draw 24 indices.
                    gl.glDrawElements(GL10.GL_TRIANGLES, LetterCount * 6, GL10.GL_UNSIGNED_SHORT, TextIndices.position(0));
                    gl.glDisable(GL10.GL_DEPTH_TEST);
                }
            }

            if (LetterCount!=0){
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            }
        } else if (stage==4){
            // This pass mirrors stage 2 but uses the static text buffers and does not turn on
            // depth testing around the draw.
            if (StaticLetterCount!=0){
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.FontTexture.name);
            }

            if (StaticText!=null) {

                if (StaticLetterCount != 0) {
                    int stride = 5 * 4;

                    gl.glVertexPointer(3, GL10.GL_FLOAT, stride, ((ByteBuffer)StaticText.position(0)).slice() );
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, ((ByteBuffer)StaticText.position(12)).slice());
                    gl.glDrawElements(GL10.GL_TRIANGLES, StaticLetterCount * 6, GL10.GL_UNSIGNED_SHORT, StaticTextIndices.position(0));
                }
            }

            if (StaticLetterCount!=0){
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            }
        }else if (stage == 3) {
            // A station whose guid matches the renderer's selection gets the selected sprite for
            // its type. Type 2 has no selected sprite and is drawn only when it is not selected.
            // The y position is shifted by half the sprite height; for example, st.y 100 at render
            // zoom 2 with size.y 32 gives 200 - 16 = 184.
            if (stations.size()!=0){
                for (int i = 0; i< stations.size(); i++) {
                    station st = stations.get(i);
                    if (st.guid == renderer.SelectedStation) {
                        if (st.type == 0) {
                            renderer.busmarkSelected.drawAtPoint(gl,
                                    new PointF(
                                            st.x * renderer.ZoomValueForRender,
                                            st.y * renderer.ZoomValueForRender - renderer.busmarkSelected.size.y / 2
                                    ));
                        } else if (st.type == 1) {
                            renderer.trammarkSelected.drawAtPoint(gl,
                                    new PointF(
                                            st.x * renderer.ZoomValueForRender,
                                            st.y * renderer.ZoomValueForRender - renderer.trammarkSelected.size.y / 2
                                    ));
                        } else if (st.type == 3) {
                            renderer.metromarkSelected.drawAtPoint(gl,
                                    new PointF(
                                            st.x * renderer.ZoomValueForRender,
                                            st.y * renderer.ZoomValueForRender - renderer.metromarkSelected.size.y / 2
                                    ));
                        }
                    } else {
                        if (st.type == 0) {
                            // Depth testing is turned off only for unselected bus markers and is
                            // turned on again afterwards, so it ends up enabled even if it was off
                            // before.
                            gl.glDisable(GL10.GL_DEPTH_TEST);//bus
                            renderer.busmark.drawAtPoint(gl,
                                    new PointF(
                                            st.x * renderer.ZoomValueForRender,
                                            st.y * renderer.ZoomValueForRender - renderer.busmark.size.y / 2
                                    ));
                            gl.glEnable(GL10.GL_DEPTH_TEST);
                        } else if (st.type == 1) {
                            renderer.trammark.drawAtPoint(gl,
                                    new PointF(
                                            st.x * renderer.ZoomValueForRender,
                                            st.y * renderer.ZoomValueForRender - renderer.trammark.size.y / 2
                                    ));
                        } else if (st.type == 2) {
                            renderer.pam.drawAtPoint(gl,
                                    new PointF(
                                            st.x * renderer.ZoomValueForRender,
                                            st.y * renderer.ZoomValueForRender - renderer.pam.size.y / 2
                                    ));
                        } else if (st.type == 3) {
                            renderer.metromark.drawAtPoint(gl,
                                    new PointF(
                                            st.x * renderer.ZoomValueForRender,
                                            st.y * renderer.ZoomValueForRender - renderer.metromark.size.y / 2
                                    ));
                        }
                    }
                }
            }
        }
        // Every stage other than 0 ends here and returns null.
        return null;
    }
}
