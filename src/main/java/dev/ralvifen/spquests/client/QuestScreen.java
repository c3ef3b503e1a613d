/*
 * Client-side quest browser: a detail pane on the left shows the selected quest's objectives, a
 * progress bar and paged rewards, and a paged quest list with tab buttons sits on the right. All
 * data is read from QuestClient.view, and every change of tab, page, selection or reward page is
 * applied by rebuilding the widgets, which reruns init. Server paging goes through
 * QuestClient.browse. The reply reaches receive, which compares the server page and tab with the
 * last ones seen to decide where the local page should land. Actions go out through
 * QuestClient.send and mark the screen pending until receive clears it.
 */
package dev.ralvifen.spquests.client;

import dev.ralvifen.spquests.Quest;
import dev.ralvifen.spquests.QuestNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class QuestScreen extends Screen {
    /**
     * Layout values are computed in init. page is the local list page within the current server
     * page, tabPage is the page of the tab strip, and detailScroll is a pixel offset bounded by
     * maxDetailScroll, which is recomputed on each render.
     */
    private int left, top, pw, ph, detailW, listX, listW, bodyY, bodyH, page, tabPage, detailScroll, maxDetailScroll, rewardPage;
    private String tab = "";
    private String selected = "";
    /**
     * pending disables the action button until receive runs. closed stops "close" from being sent
     * twice. lastLocalPage asks receive to land on the last local page after paging back to an
     * earlier server page.
     */
    private boolean pending, closed, lastLocalPage;
    /**
     * -1 means no server page has been seen yet, so the first init adopts the view's page and tab
     * instead of resetting.
     */
    private int seenServerPage = -1;
    private String seenTab = "";

    public QuestScreen() { super(Component.literal("SP Quests")); }
    /**
     * Clearing pending here re-enables the action button that was disabled when the request was
     * sent.
     */
    public void receive() { pending = false;
        // a new server page resets the local page, or jumps to its end when paging backwards
        if (seenServerPage != QuestClient.view.page || !seenTab.equals(QuestClient.view.tab)) {
            // For example, 25 entries with rows() = 6 give (25 - 1) / 6 = 4, the page that holds
            // the 25th entry.
            page = lastLocalPage ? Math.max(0, (QuestClient.view.entries.size() - 1) / rows()) : 0;
            lastLocalPage = false;
        }
        seenServerPage = QuestClient.view.page;
        seenTab = QuestClient.view.tab;
        tab = QuestClient.view.tab;
        rebuildWidgets(); }
    /**
     * Searches all entries rather than only the filtered ones, and returns null when the selected
     * id is absent.
     */
    public QuestNetwork.Entry selectedEntry() { return QuestClient.view.entries.stream().filter(e -> e.quest().id().equals(selected)).findFirst().orElse(null); }
    private List<QuestNetwork.Entry> filtered() {
        // An empty tab is the "Active" view, showing accepted but unclaimed quests. Any other tab
        // matches on the quest's tab name.
        return QuestClient.view.entries.stream().filter(e -> tab.isEmpty() ? e.accepted() && !e.claimed() : e.quest().tab().equals(tab)).toList();
    }
    /**
     * A 22 px header plus 27 px per row; with ph = 410, bodyH is 297, so (297 - 22) / 27 = 10
     * rows.
     */
    private int rows() { return Math.max(1, (bodyH - 22) / 27); }

    @Override protected void init() {
        // The panel is capped at 740×410 and keeps a 6 px margin on each side of smaller windows.
        pw = Math.min(740, width - 12); ph = Math.min(410, height - 12);
        left = (width - pw) / 2; top = (height - ph) / 2;
        // The detail pane takes 44% of the width left after 30 px of gutters, at least 122. At pw
        // = 740 that is 312, leaving listW = 398.
        detailW = Math.max(122, (pw - 30) * 44 / 100);
        listX = left + detailW + 20; listW = pw - detailW - 30;
        bodyY = top + 57; bodyH = ph - 113;
        // Layout is computed before this check so rendering still has bounds when no view has
        // arrived; widgets need the view.
        if (QuestClient.view == null) return;
        if (seenServerPage < 0) {
            seenServerPage = QuestClient.view.page;
            seenTab = QuestClient.view.tab;
            tab = seenTab;
        }
        var tabs = new ArrayList<>(QuestClient.view.tabs);
        // A tab that the view no longer lists falls back to the Active tab.
        if (!tabs.contains(tab)) tab = "";
        // Each tab gets at least 58 px, with 72 px held back; pw = 740 fits 11 tabs per strip
        // page.
        int visible = Math.max(1, (pw - 72) / 58);
        int pages = Math.max(1, (tabs.size() + visible - 1) / visible);
        tabPage = Math.max(0, Math.min(tabPage, pages - 1));
        int slots = Math.min(visible, tabs.size() - tabPage * visible);
        // Tab width is capped at 110, and 56 px is reserved for the strip arrows when there is
        // more than one page.
        int tw = Math.min(110, (pw - 20 - (pages > 1 ? 56 : 0)) / Math.max(1, slots));
        for (int i = 0; i < slots; i++) { String id = tabs.get(tabPage * visible + i);
            // Switching tabs clears the local page, scroll and selection, and requests server page
            // 0 of that tab.
            Gold b = button(id.isEmpty() ? "Active" : id, left + 10 + i * tw, top + 29, tw - 3, 21, () -> { tab = id; page = 0; detailScroll = 0; selected = ""; QuestClient.browse(id, 0); rebuildWidgets(); });
            b.chosen = id.equals(tab); }
        if (pages > 1) { button("<", left + pw - 63, top + 29, 24, 21, () -> { tabPage--; rebuildWidgets(); }).active = tabPage > 0;
            button(">", left + pw - 36, top + 29, 24, 21, () -> { tabPage++; rebuildWidgets(); }).active = tabPage < pages - 1; }

        // The page is re-clamped because a resize changes rows() and new data changes the entry
        // count.
        var entries = filtered(); page = Math.max(0, Math.min(page, Math.max(0, (entries.size() - 1) / rows())));
        // If the selection is not among the filtered entries, it moves to the first filtered
        // entry, or to none.
        if (entries.stream().noneMatch(e -> e.quest().id().equals(selected))) selected = entries.isEmpty() ? "" : entries.getFirst().quest().id();
        for (int i = 0; i < rows() && page * rows() + i < entries.size(); i++)
            addRenderableWidget(new Row(entries.get(page * rows() + i), listX + 1, bodyY + 22 + i * 27, listW - 2, 26, i));

        var e = selectedEntry();
        String op = "";
        String label = "Accept";
        boolean enabled = e != null && QuestClient.view.canAct && !pending;
        // The checks are ordered: claimed, not accepted, objectives all done, unfinished submit
        // objectives, and otherwise a disabled "In progress".
        if (e == null) { }
        else if (e.claimed()) { label = "Completed"; enabled = false; }
        else if (!e.accepted()) op = "accept";
        else if (e.progress() >= e.quest().count()) { label = "Finish quest"; op = "claim"; }
        else if (hasSubmissions(e)) { label = "Submit items"; op = "submit"; }
        else { label = "In progress"; enabled = false; }
        // op is copied into a final local for the lambda. The Track button appears only for
        // accepted, unclaimed quests and takes half the width.
        String button = op; boolean active = e != null && e.accepted() && !e.claimed();
        int actionW = active ? (detailW - 4) / 2 : detailW;
        // The entry is looked up again at click time, so the action targets whatever is selected
        // when the button is pressed.
        button(pending ? "Please wait..." : label, left + 10, top + ph - 29, actionW, 21, () -> { pending = true; QuestClient.send(button, selectedEntry()); rebuildWidgets(); }).active = enabled;
        if (active) { String id = e.quest().id(); boolean tracked = QuestClient.tracked(id);
            Gold track = button(tracked ? "Untrack" : "Track", left + 14 + actionW, top + ph - 29, detailW - actionW - 4, 21, () -> QuestClient.track(id, !tracked));
            track.setTooltip(Tooltip.create(Component.literal(tracked ? "Remove this quest from HUD" : "Show this quest on HUD")));
            track.active = !pending; }
        int listPages = Math.max(1, (entries.size() + rows() - 1) / rows());
        // Page arrows appear when either the local list or the server has more than one page.
        boolean multiplePages = listPages > 1 || QuestClient.view.pageCount > 1;
        if (multiplePages) {
            button("<", listX, top + ph - 29, 24, 21, () -> turn(-1)).active = page > 0 || QuestClient.view.page > 0;
            button(">", listX + 27, top + ph - 29, 24, 21, () -> turn(1)).active = page < listPages - 1 || QuestClient.view.page + 1 < QuestClient.view.pageCount;
        }
        // Refresh is dropped on a narrow list when the page arrows need the room.
        if (listW >= 235 || !multiplePages) button("Refresh", left + pw - 142, top + ph - 29, 68, 21, () -> QuestClient.send("refresh", null));
        button("Close", left + pw - 71, top + ph - 29, 61, 21, this::onClose);

        if (e != null) {
            int rowsPerPage = rewardRows(e);
            int rewardPages = Math.max(1, (e.quest().rewards().size() + rowsPerPage - 1) / rowsPerPage);
            // Clamps the reward page when a newly selected quest has fewer rewards.
            rewardPage = Math.clamp(rewardPage, 0, rewardPages - 1);
            if (rewardPages > 1) {
                // Uses the same y as the REWARDS heading drawn in extractRenderState, so the
                // arrows sit beside it.
                int ry = bodyY + bodyH - rewardHeight(e) + 3;
                button("<", left + detailW - 43, ry, 20, 15, () -> { rewardPage--; rebuildWidgets(); }).active = rewardPage > 0;
                button(">", left + detailW - 20, ry, 20, 15, () -> { rewardPage++; rebuildWidgets(); }).active = rewardPage + 1 < rewardPages;
            }
        }
    }

    // pages locally first, then asks the server for the next or previous page
    private void turn(int delta) { int lastPage = Math.max(0, (filtered().size() - 1) / rows());
        // Paging forward from the last local page fetches the next server page, and receive then
        // resets the local page.
        if (delta > 0 && page >= lastPage && QuestClient.view.page + 1 < QuestClient.view.pageCount) { page = 0; QuestClient.browse(tab, QuestClient.view.page + 1); }
        else if (delta < 0 && page == 0 && QuestClient.view.page > 0) { lastLocalPage = true; QuestClient.browse(tab, QuestClient.view.page - 1); }
        else { page = Math.clamp(page + delta, 0, lastPage); rebuildWidgets(); } }
    /**
     * Pairs each objective with progressByObjective by index, and is true if any SUBMIT objective
     * is still below its count.
     */
    private boolean hasSubmissions(QuestNetwork.Entry e) { for (int i=0;i<e.quest().objectives().size();i++) if (e.quest().objectives().get(i).type()==Quest.Type.SUBMIT && e.progressByObjective().get(i)<e.quest().objectives().get(i).count()) return true; return false; }
    /**
     * 23 px header plus 22 px per reward, at least 54 and at most half the body. With bodyH = 297,
     * 10 rewards need 243, are capped at 148, and rewardRows gives (148 - 23) / 22 = 5 per page.
     */
    private int rewardHeight(QuestNetwork.Entry e) { return Math.min(Math.max(54, e.quest().rewards().size() * 22 + 23), Math.max(54, bodyH / 2)); }
    private int rewardRows(QuestNetwork.Entry e) { return Math.max(1, (rewardHeight(e) - 23) / 22); }
    private Gold button(String text, int x, int y, int w, int h, Runnable action) { return addRenderableWidget(new Gold(text, x, y, w, h, action)); }

    /**
     * chosen marks the current tab with a brighter border. The tooltip repeats the label because
     * the drawn text is cut to width - 6.
     */
    private class Gold extends Button { boolean chosen; Gold(String text,int x,int y,int w,int h,Runnable action){super(x,y,w,h,Component.literal(text),b->action.run(),DEFAULT_NARRATION); setTooltip(Tooltip.create(Component.literal(text)));}
        @Override protected void extractContents(GuiGraphicsExtractor g,int mx,int my,float dt){int x=getX(),y=getY(),w=getWidth(),h=getHeight(),face=active?-8819896:-12828095,fill=chosen?-11846360:active&&isHoveredOrFocused()?-12500679:-14341592;g.fill(x,y,x+w,y+h,chosen?-2377112:face);g.fill(x+1,y+1,x+w-1,y+h-1,fill);g.centeredText(font,font.plainSubstrByWidth(getMessage().getString(),w-6),x+w/2,y+(h-8)/2,active?-925760:-8484474);}
    }

    private final class Row extends Button {
        final QuestNetwork.Entry entry; final int index;
        /**
         * Clicking a row selects its quest and resets the detail scroll, then rebuilds so the
         * action button matches the selection.
         */
        Row(QuestNetwork.Entry e,int x,int y,int w,int h,int i){super(x,y,w,h,Component.literal(e.quest().name()),b->{selected=e.quest().id();detailScroll=0;rebuildWidgets();},DEFAULT_NARRATION);entry=e;index=i;setTooltip(Tooltip.create(Component.literal(e.quest().name()+" — "+e.status())));}
        @Override protected void extractContents(GuiGraphicsExtractor g,int mx,int my,float dt){int x=getX(),y=getY(),w=getWidth(),h=getHeight(); boolean chosen=entry.quest().id().equals(selected); int bg=chosen?-9875145:isHoveredOrFocused()?-13288651:index%2==0?-14670559:-14078167; g.fill(x,y,x+w,y+h,bg); if(chosen)g.fill(x,y,x+2,y+h,-1981587);
            // Rows at least 230 px wide get a 77 px status column for the full status text;
            // narrower rows get 20 px for one symbol.
            int status=w>=230?77:20,progress=50,title=w-status-progress-14;
            g.text(font,font.plainSubstrByWidth(entry.quest().name(),title),x+7,y+9,chosen?-4924:-3025461);
            String count=entry.accepted()?entry.progress()+"/"+entry.quest().count():"—";
            g.text(font,font.plainSubstrByWidth(count,progress),x+w-status-progress,y+9,-4014429);
            // Narrow symbols: ✓ for claimed, ! for finished but unclaimed, • for accepted, — for
            // not yet accepted.
            String s=w>=230?entry.status():entry.claimed()?"✓":entry.progress()>=entry.quest().count()?"!":entry.accepted()?"•":"—";
            g.text(font,s,x+w-status,y+9,entry.claimed()?-7760501:entry.progress()>=entry.quest().count()?-1453963:-5525597);}
    }

    /**
     * Wraps to width w at 11 px per line and returns the y below the last line, so callers can
     * chain sections.
     */
    private int text(GuiGraphicsExtractor g,String s,int x,int y,int w,int color){for(var line:font.split(Component.literal(s),w)){g.text(font,line,x,y,color);y+=11;}return y;}
    /**
     * Falls back to the raw target string when the registry has no entry for the id.
     */
    private String targetName(Quest.Objective o){Identifier id=Identifier.parse(o.target());return switch(o.type()){case KILL->BuiltInRegistries.ENTITY_TYPE.containsKey(id)?BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescription().getString():o.target();case MINE->BuiltInRegistries.BLOCK.containsKey(id)?BuiltInRegistries.BLOCK.getValue(id).getName().getString():o.target();case SUBMIT->BuiltInRegistries.ITEM.containsKey(id)?new ItemStack(BuiltInRegistries.ITEM.getValue(id)).getHoverName().getString():o.target();};}

    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float dt){
        g.fill(0,0,width,height,-2012805112); g.fill(left-1,top-1,left+pw+1,top+ph+1,-6847661); g.fill(left,top,left+pw,top+ph,-99280104);
        g.centeredText(font,title,width/2,top+10,-1450042); g.fill(left+7,top+24,left+pw-7,top+25,-10200766);
        g.fill(left+9,bodyY-1,left+detailW+11,bodyY+bodyH+1,-10068669); g.fill(left+10,bodyY,left+detailW+10,bodyY+bodyH,-14999267);
        g.fill(listX,bodyY-1,listX+listW,bodyY+bodyH+1,-10331325); g.fill(listX+1,bodyY,listX+listW-1,bodyY+bodyH,-14933473); g.fill(listX+1,bodyY,listX+listW-1,bodyY+20,-13092306);
        g.text(font,"Mission",listX+7,bodyY+6,-2701419); g.text(font,"Progress",listX+listW-(listW>=230?128:72),bodyY+6,-2701419); if(listW>=230)g.text(font,"Status",listX+listW-77,bodyY+6,-2701419);

        var e=QuestClient.view==null?null:selectedEntry();
        if(e!=null){
            // The scissor clips scrolled detail text above the reward area, and detailScroll
            // shifts the starting y upward.
            int rowTop=rewardHeight(e),detailH=bodyH-rowTop-8;g.enableScissor(left+10,bodyY,left+detailW+10,bodyY+detailH);int x=left+18,y=bodyY+9-detailScroll,w=detailW-16;
            y=text(g,e.quest().name(),x,y,w,-7260)+4; y=text(g,e.quest().tab()+" · "+e.status(),x,y,w,-5785438)+10;
            y=text(g,e.quest().description(),x,y,w,-3354169)+12; y=text(g,"OBJECTIVES",x,y,w,-2046601)+4;
            for(int i=0;i<e.quest().objectives().size();i++){var o=e.quest().objectives().get(i);int done=e.progressByObjective().get(i);String verb=switch(o.type()){case KILL->"Defeat";case MINE->"Mine";case SUBMIT->"Submit";};
                y=text(g,verb+" "+o.count()+" × "+targetName(o),x,y,w,-3090742)+3;
                y=text(g,"Progress: "+done+" / "+o.count()+(done==o.count()?" ✓":""),x,y,w,done==o.count()?-6299990:-4208456)+7;}
            // The long product avoids int overflow. With w = 296 and progress 3 of 4, the filled
            // part is 222 px.
            g.fill(x,y,x+w,y+4,-13024966); int p=(int)((long)w*e.progress()/e.quest().count()); g.fill(x,y,x+p,y+4,-3759011); y+=18;
            // y + detailScroll is the unscrolled content bottom. The scroll limit comes from the
            // last frame, so mouseScrolled uses the value of the previous render.
            maxDetailScroll=Math.max(0,y+detailScroll-(bodyY+detailH)+8); detailScroll=Math.min(detailScroll,maxDetailScroll);
            // The thumb length is the visible share of the content, at least 12 px, and its
            // position follows detailScroll / maxDetailScroll.
            g.disableScissor(); if(maxDetailScroll>0){int track=detailH-12,thumb=Math.max(12,track*detailH/(detailH+maxDetailScroll));int ty=bodyY+6+detailScroll*(track-thumb)/maxDetailScroll;g.fill(left+detailW+5,ty,left+detailW+8,ty+thumb,-5728155);}
            int ry=bodyY+bodyH-rewardHeight(e)+3;g.fill(x,ry-5,x+w,ry-4,-10660804); g.text(font,"REWARDS",x,ry,-2046601); int rowsPerPage=rewardRows(e);
            // Each reward row shows an item icon chosen by reward type: the view's currency icon,
            // an experience bottle, or the reward item. Hovering the row shows the untruncated
            // name.
            for(int row=0;row<rowsPerPage&&rewardPage*rowsPerPage+row<e.quest().rewards().size();row++){var r=e.quest().rewards().get(rewardPage*rowsPerPage+row);int rowY=ry+18+row*22;String icon=switch(r.type()){case COINS->QuestClient.view.currencyIcon;case XP,RPG_XP->"minecraft:experience_bottle";case ITEM->r.item();};ItemStack stack=new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(icon)));g.item(stack,x,rowY);String name=switch(r.type()){case COINS->r.amount()+" "+QuestClient.view.currency;case XP->r.amount()+" Minecraft XP";case RPG_XP->r.amount()+" SP RPG XP";case ITEM->r.amount()+" × "+stack.getHoverName().getString();};g.text(font,font.plainSubstrByWidth(name,w-21),x+21,rowY+4,-9081); if(mx>=x&&mx<x+w&&my>=rowY&&my<rowY+20)g.setTooltipForNextFrame(font,Component.literal(name),mx,my);}
        } else text(g,tab.isEmpty()?"No active quests. Choose a category to accept a mission.":"No quests in this tab.",left+18,bodyY+12,detailW-14,-5655899);
        // The server message line sits just above the bottom buttons.
        if(QuestClient.view!=null)g.text(font,font.plainSubstrByWidth(QuestClient.view.message,pw-20),left+10,top+ph-47,-1191790);
        super.extractRenderState(g,mx,my,dt);
    }
    /**
     * Three scroll regions: detail text scrolls 22 px per notch, the reward area changes the
     * reward page, and the list turns pages, with scrolling up going to the previous page.
     */
    @Override public boolean mouseScrolled(double mx,double my,double horizontalAmount,double vertical){var entry=QuestClient.view==null?null:selectedEntry();int rewardTop=entry==null?54:rewardHeight(entry);if(mx>=left+10&&mx<left+detailW+10&&my>=bodyY&&my<bodyY+bodyH-rewardTop){detailScroll=Math.max(0,Math.min(maxDetailScroll,detailScroll-(int)(vertical*22)));return true;}if(entry!=null&&mx>=left+10&&mx<left+detailW+10&&my>=bodyY+bodyH-rewardTop&&my<bodyY+bodyH){rewardPage=Math.clamp(rewardPage-(int)vertical,0,Math.max(0,(entry.quest().rewards().size()-1)/rewardRows(entry)));rebuildWidgets();return true;}if(QuestClient.view!=null&&mx>=listX&&mx<listX+listW&&my>=bodyY&&my<bodyY+bodyH){turn(vertical>0?-1:1);return true;}return super.mouseScrolled(mx,my,horizontalAmount,vertical);}
    @Override public boolean isPauseScreen(){return false;}
    /**
     * The closed flag sends "close" only once even if removed runs again.
     */
    @Override public void removed(){if(!closed){closed=true;QuestClient.send("close",null);}super.removed();}
}
