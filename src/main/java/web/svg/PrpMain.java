package web.svg;

import com.evmefen.print.PageGrid;
import com.evmefen.print.PageGridImpl;
import com.evmefen.print.Prp;
import com.evmefen.print.PrxBook;
import com.evmefen.print.PrxEdition;
import com.evmefen.print.PrxPage;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;

import web.ContextData;

public class PrpMain {
    
    
   /**
     * Computes the width and height of the SVG needed to lay out all books of the given editions.
     * @param editions the editions to lay out
     * @param prp the prp providing the page grid
     * @return width and height; 100 x 100 if the grid is missing or an error occurs
     */    
  public static float[] getSvgDimensions(PrxEdition[ ] editions, Prp prp) {
      // Returned unchanged when the grid property is missing or anything throws, because the
      // totals are stored only after every loop has finished.
      float[] dims = new float[]{ 100f, 100f }; // default values
      
      try {      
	    // default grid to be rendered
        EomDb db;
        Property prpgrid = ContextData.getProperty(prp.getGridHref(), db = prp.getEomDb());
        if (null == prpgrid) return dims;
        PageGrid pageGrid = new PageGridImpl(prpgrid, prp.getProductInfo(), ContextData.getSiteConfig(db));
       
        float prpgridw = pageGrid.getPtWidth();
        float prpgridh = pageGrid.getPtHeight();
        
        final float HEADERH = 35f;
        final float HEADERGAP = 2f;
        final float FOOTERH = 12;
        final float FOOTERGAP = 2f;
        
        final float YGAP = 5f;
        final float XGAP = 6f;
        final float SCALE = 0.2f;
        final float OFFX = 25f;
        final float OFFY = 0;
        
        final float prpgridwScaled = prpgridw * SCALE;
        final float prpgridhScaled = prpgridh * SCALE;
        
        final float titleboxw = 35f;
        float totalw = 0;
        float totalh = 0;
        
            
          // Each book is one row of height gridh*0.2 + 51, plus 5 between rows, summed over all
          // editions. With no books at all the result is 0 x 0, not the default.
          for (int j=0; j<editions.length; j++) {
		    PrxEdition ed = (PrxEdition)editions[j];
		    String editionName = ed.getId();
            
   		    PrxBook[] books = ed.getBooks();
    
            for(int k=0; k<books.length; k++) {
    		    PrxBook book = books[k];

                float currx = OFFX;
                float bookh = OFFY + prpgridhScaled + HEADERH + HEADERGAP + FOOTERH + FOOTERGAP;

                totalh += bookh + YGAP;
                
                // Skip book title
                float extrax = titleboxw + XGAP;
                currx += extrax;
                
                PrxPage[ ] pages = book.getPages();
                // Width starts at 66 (offset 25, title 35, gap 6). Even pages add a gap of 6 and
                // odd pages 1.8, so a 600pt grid with two pages gives 66 + 126 + 121.8 = 313.8.
                for (int n=0; n<pages.length; n++) {
                    PrxPage prxpage = pages[n];
                    
                    // Calc dims: odd indices use a narrower gap
                    float xgap = XGAP * (((n & 1) == 1) ? 0.3f : 1.0f);
                    
                    currx += (prpgridwScaled + xgap);
                }
                
                // The total width is that of the widest book.
                if (totalw < currx) totalw = currx;
           }
        }
        
        dims[0] = totalw;
        dims[1] = totalh;
      } catch (Exception ex) {
      }
      
      return dims;
  }
    
}
