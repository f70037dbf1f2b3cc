/*
 * Shows a smart-highlight screen as up to three leanback rows (game recap, plays, players) built
 * from an ItvSmartHighlightData. It sets a cover image as the activity background and starts
 * playback when an item is clicked. setSmartHighlightData must run before onCreate, because it
 * stores the data and creates the rows adapter that createRows fills; if onCreate finds no data,
 * it pops the fragment. A click records the chosen stripe and item on a deep copy of the program
 * before playback. When ItvFusionApp's selected program has the same content id,
 * setLastSelectedRaw and selectLatSelectedIndex read those fields back as a row index and an item
 * index. The selection listener installed in onViewCreated applies them once.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import static androidx.leanback.widget.FocusHighlight.ZOOM_FACTOR_LARGE;
import static androidx.leanback.widget.FocusHighlight.ZOOM_FACTOR_SMALL;
import static androidx.leanback.widget.FocusHighlight.ZOOM_FACTOR_XSMALL;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.TitleHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PRMManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.OnItemSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartHighlightHome extends RowsSupportFragment
        implements OnItemSelectedListener, Refreshable {
   public static final String TAG = "SmartHighlightHome";
   /**
    * Created in setSmartHighlightData and null until then, so createRows depends on that call
    * having come first.
    */
   private ArrayObjectAdapter mRowsAdapter;
   /**
    * Created on the first onCreateView and reused afterwards, so the header layout is inflated
    * into the container only once.
    */
   private TitleHelper mTitleHelper = null;
   /**
    * Deep copy of the program passed to setSmartHighlightData. Click handling and startPlayback
    * cast it to ItvSmartHighlightObject, so it must be of that type.
    */
   private CommonInfo mSelectedProgram = null;
   private ItvSmartHighlightData mShProgramData = null;

   /**
    * Stripe name saved on the previously selected program, or empty when it does not apply to this
    * content.
    */
   private String lastSelectedRaw = "";
   /**
    * False while a saved item selection is still waiting to be applied; the row-selection listener
    * sets it back to true the first time it applies it.
    */
   Boolean isLastSelectionSet = true;
   /**
    * Index of the row to restore, counted in the same order createRows adds rows.
    */
   private int lastSelectedRawPosition = 0;
   /**
    * Index of the item to restore within that row; 0 when no saved id matches.
    */
   private int lastSelectedRawChildPosition = 0;

   /**
    * Last downloaded cover image and its hash, kept so refresh can put the background back without
    * downloading again.
    */
   public Bitmap bgBitmap = null;
   public String bgBitmapHash = "";

    /**
     * Selector holding three list row presenters. getPresenter returns the game recap presenter
     * for every row, whatever the item; the players and plays presenters are only exposed through
     * getPresenters.
     */
    public static class ShadowRowPresenterSelector extends PresenterSelector {

        // The main highlight row presenter.
        private ListRowPresenter mGameRecapRowPresenter = null;

        // Player list row presenter
        private ListRowPresenter mPlayersRowPresenter = null;

        //plays stripe row presenter
        private ListRowPresenter shPlaysRowPresenter = null;

        @Override
        public Presenter getPresenter(Object item) {
            return mGameRecapRowPresenter;
        }

        @Override
        public Presenter[] getPresenters() {
            return new Presenter[]{
                    mGameRecapRowPresenter,
                    mPlayersRowPresenter,
                    shPlaysRowPresenter
            };
        }

        public void setGameRecapRowPresenter(ListRowPresenter presenter) {
            mGameRecapRowPresenter = presenter;
        }

        /**
         * Forces the players presenter to one row and no shadow, overriding whatever the caller
         * configured.
         */
        public void setPlayersRowPresenter(ListRowPresenter presenter) {
            mPlayersRowPresenter = presenter;
            mPlayersRowPresenter.setNumRows(1);
            mPlayersRowPresenter.setShadowEnabled(false);
        }

        public void setPlaysRowPresenter(ListRowPresenter presenter) {
            shPlaysRowPresenter = presenter;
        }
    }

    /**
     * Stores the program and data, builds the presenters and the rows adapter, installs click
     * handling and computes the item index to restore. It must be called before onCreate, because
     * createRows adds its rows to the adapter created here.
     */
    public void setSmartHighlightData(CommonInfo info, ItvSmartHighlightData shProgramData) {
      mSelectedProgram = SharedUtils.deepClone(info);
      this.mShProgramData = shProgramData;

      SmartHighlightRowPresenter shMainRowPresenter = new SmartHighlightRowPresenter(this, ZOOM_FACTOR_XSMALL, false);
      shMainRowPresenter.setShadowEnabled(true);
      shMainRowPresenter.setSelectEffectEnabled(true);

      SmartHighlightMainListRowPresenter shPlaysRowPresenter = new SmartHighlightMainListRowPresenter(this, ZOOM_FACTOR_LARGE, false);
      shPlaysRowPresenter.setShadowEnabled(true);
      shPlaysRowPresenter.setSelectEffectEnabled(true);

      SmartHighlightMainListRowPresenter shPlayersRowPresenter = new SmartHighlightMainListRowPresenter(this, ZOOM_FACTOR_SMALL, false);
      // The shadow setting here is also forced off by setPlayersRowPresenter, which additionally
      // limits this presenter to one row.
      shPlayersRowPresenter.setShadowEnabled(false);
      shPlayersRowPresenter.setSelectEffectEnabled(true);



      ShadowRowPresenterSelector ItemPresenterSelector = new ShadowRowPresenterSelector();
       ItemPresenterSelector.setGameRecapRowPresenter(shMainRowPresenter);
       ItemPresenterSelector.setPlayersRowPresenter(shPlayersRowPresenter);
       ItemPresenterSelector.setPlaysRowPresenter(shPlaysRowPresenter);

       mRowsAdapter = new ArrayObjectAdapter(ItemPresenterSelector);

      setAdapter(mRowsAdapter);

      setOnItemViewClickedListener(new OnItemViewClickedListener() {
       @Override
       public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
               RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Each clicked item is a JSONObject that must hold "stream" and "name"; either key missing
        // throws JSONException and the click only logs. The title, stripe name, highlight name and
        // item JSON are then stored on the copied program, where the restore methods read them
        // back by stripe name and item id.
        JSONObject obj = ((JSONObject) item);
        try {
         String streamURL = obj.getString("stream");
         ItvLog.d(TAG, "SmartHighlight Live: Stream with URL : " + streamURL);
         ItvLog.d(TAG, "SmartHighlight Live: Is encrypted :" + mShProgramData.isEncrypted);

         ((ItvSmartHighlightObject) mSelectedProgram).setTitle(mShProgramData.title);
         ((ItvSmartHighlightObject) mSelectedProgram).setStripeName(getStripeName(row.getHeaderItem().getName()));
         ((ItvSmartHighlightObject) mSelectedProgram).setSelectedHighlightName(obj.getString("name"));
         ((ItvSmartHighlightObject) mSelectedProgram).setStripeSelectedData(obj);

         // Built from the item's stream URL, the edge protocol and the data's encryption flag; the
         // remaining arguments are null, empty, zero or false.
         PlayableResourceImpl pr = new PlayableResourceImpl(mShProgramData.isEncrypted, ItvEdgeManager.getProtocol(), streamURL, null, "", 0, 0, false);
         PRMManager prm = ItvSession.getInstance().getPRM();


         // If usePRMForSHL returns true, the resource is played as built. Otherwise the PRM
         // fetches protocol data and the resource it returns is played. With no PRM, nothing
         // plays.
         if (SharedUtils.usePRMForSHL(mShProgramData.isEncrypted, prm, AndroidTvApp.getInstance().getPlayerType())) {
          startPlayback(pr);
         } else if (prm != null) {
          // A null promise means no playback and no log line; onError only logs.
          Promise promise = prm.fetchProtocolData(pr);

          if (promise != null) {
           promise.subscribe(new Promise.UICallback<PlayableResourceImpl>(SmartHighlightHome.this) {
            @Override
            protected void onArrival(PlayableResourceImpl playableResource) {
             startPlayback(playableResource);
            }

            @Override
            protected void onError(Exception ex) {
             ItvLog.d(TAG, "SmartHighlight Live: startPlayback failed :" + ex);
            }
           });
          }
         }
        } catch (JSONException e) {
         ItvLog.d(TAG, "SmartHighlight Live: No Stream URL is available ");
        }
       }
      });

      // Arms the one-time restore so the next selection of the saved row reapplies the saved item
      // index.
      isLastSelectionSet = false;
      selectLatSelectedIndex();
   }

   @Override
   public void onItemSelected() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title falls back from the data title to the program title and then to the no_title
        // string. For example, an empty data title and a program titled "Final" show "Final".
        String appTitle = (mShProgramData != null) ? mShProgramData.title : "";
        if (appTitle.isEmpty()) {
            if (mSelectedProgram != null) {
                appTitle = mSelectedProgram.getTitle();
            }
        }
        if (appTitle.isEmpty()) {
            appTitle = getResources().getString(R.string.no_title);
        }

        if (mTitleHelper == null) {
            // Inflates the header layout into the container itself, outside this fragment's own
            // view; later calls only update the text.
            container.addView(getLayoutInflater().inflate(R.layout.smart_highlight_layout, null));

            TextView smartHightLightTitleView = (TextView)container.findViewById(R.id.smart_highlight_view).findViewById(R.id.sh_app_title);
            smartHightLightTitleView.setText(appTitle);
            mTitleHelper = new TitleHelper(container, smartHightLightTitleView);
        } else {
            ((TextView) mTitleHelper.getTitleView()).setText(appTitle);
        }
        // setLastSelectedRaw chooses the row index before super creates the rows view.
        setAlignment(getResources().getDimensionPixelSize(R.dimen.smart_highlight_gamerecap_stripe_top_margin));
        setLastSelectedRaw();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

   @Override
   public void onStart() {
        super.onStart();

        // Hide the mini playback window.
        ((SingleActivity)getActivity()).hidePlayback();
        AnalyticsEventListenerImpl.screenPresented("SmartHighlights");
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Runs on each row selection. It keeps the title visible only while row 0 is selected and,
      // once after setSmartHighlightData, moves the selection in the saved row to the saved item.
      getVerticalGridView().addOnChildViewHolderSelectedListener(new
                 OnChildViewHolderSelectedListener(){
         @Override
         public void onChildViewHolderSelected(RecyclerView parent,
                 RecyclerView.ViewHolder child, int position, int subposition) {
          if (mTitleHelper != null) {
           mTitleHelper.showTitle(position == 0);
          }

          // Restore the previously selected item once its row is selected.
          if ((!isLastSelectionSet) && (position == lastSelectedRawPosition)) {
           // Cleared first, so later selections of the same row keep the user's own choice.
           isLastSelectionSet = true;

           Presenter.ViewHolder viewHolder = ((ItemBridgeAdapter.ViewHolder) child).getViewHolder();

           // The row holder is either wrapped in a ContainerViewHolder or is the list row holder
           // itself. Both branches select the saved item and set the row's select level directly
           // to 1.0, the fully selected state.
           if (viewHolder instanceof RowPresenter.ContainerViewHolder) {
            ListRowPresenter.ViewHolder mRowViewHolder = (ListRowPresenter.ViewHolder)((RowPresenter.ContainerViewHolder) viewHolder).mRowViewHolder;
            ((ListRowView) mRowViewHolder.view).getGridView().setSelectedPosition(lastSelectedRawChildPosition);

            mRowViewHolder.mSelectLevel = 1.0f;
            mRowViewHolder.getListRowPresenter().setSelectLevel(viewHolder, 1.0f);
           } else if (viewHolder instanceof ListRowPresenter.ViewHolder) {
            ListRowPresenter.ViewHolder mRowViewHolder = (ListRowPresenter.ViewHolder)viewHolder;
            ((ListRowView) mRowViewHolder.view).getGridView().setSelectedPosition(lastSelectedRawChildPosition);

            mRowViewHolder.mSelectLevel = 1.0f;
            mRowViewHolder.getListRowPresenter().setSelectLevel(viewHolder, 1.0f);
           }
          }
                }
            });
   }

   @Override
   public void onDestroyView() {
     super.onDestroyView();
     // Hides the title area because it lives in the container, not in the view being destroyed.
     if (null != mTitleHelper) {
      mTitleHelper.showTitle(false);
     }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The cover image is requested first; with no data, setUpBgCoverImage pops the fragment and
      // createRows then returns at once.
      setUpBgCoverImage();
      createRows();
   }
    
   /**
    * Adds one ListRow for each non-empty item list, in the fixed order game recap, plays, players.
    * setLastSelectedRaw counts row positions in the same order, so the two must change together.
    */
   private void createRows() {
      if (mShProgramData == null) {
       return;
      }

      if(mShProgramData.gameRecapItems.size() > 0) {

       SmartHighlightPresenter contentPresenter = new SmartHighlightPresenter(getActivity(), this);
       contentPresenter.setParentData(mShProgramData);
       CustomObjectAdapter listRowAdapter = new CustomObjectAdapter(contentPresenter);
       HeaderItem header = new HeaderItem(getResources().getString(R.string.smart_highlight_gamecap_stripe_title));
       ListRow row = new ListRow(header, listRowAdapter);
       listRowAdapter.replaceAll(mShProgramData.gameRecapItems);
       mRowsAdapter.add(row);
      }

      if(mShProgramData.playsItems.size() > 0) {

       CustomObjectAdapter listRowAdapter = new CustomObjectAdapter(new SmartHighlightPlaysPresenter(getActivity(), this, mShProgramData));
       HeaderItem header = new HeaderItem(getResources().getString(R.string.smart_highlight_plays_stripe_title));
       ListRow row = new ListRow(header, listRowAdapter);
       listRowAdapter.replaceAll(mShProgramData.playsItems);
       mRowsAdapter.add(row);
      }

      if(mShProgramData.playersItems.size() > 0) {

       CustomObjectAdapter listRowAdapter = new CustomObjectAdapter(new SmartHighlightPlayersPresenter(getActivity(), this, mShProgramData));
       HeaderItem header = new HeaderItem(getResources().getString(R.string.smart_highlight_players_stripe_title));
       ListRow row = new ListRow(header, listRowAdapter);
       listRowAdapter.replaceAll(mShProgramData.playersItems);
       mRowsAdapter.add(row);
      }
     }

    /**
     * Maps the saved stripe name to a row index by counting the non-empty rows before it. For
     * example, "Players" with an empty game recap list and a non-empty plays list gives 0 + 0 + 1
     * = 1. It acts only when the selected program is an ItvSmartHighlightObject whose content id
     * matches this one, ignoring case.
     */
    private void setLastSelectedRaw() {
     CommonInfo prevSelected = ItvFusionApp.getInstance().getSelectedMovie();

     if ((prevSelected != null) && (mSelectedProgram != null)) {
      if(prevSelected instanceof ItvSmartHighlightObject) {
       if(((ItvSmartHighlightObject) prevSelected).getContentId().compareToIgnoreCase(mSelectedProgram.getContentId()) == 0) {
        lastSelectedRaw = ((ItvSmartHighlightObject) prevSelected).getStripeName();

        // Stripe names are compared, ignoring case, with fixed words; any other name resets the
        // row to 0 and clears the stripe.
        if(lastSelectedRaw.compareToIgnoreCase("Game Recap") == 0) {
         lastSelectedRawPosition = 0;
         setSelectedPosition(lastSelectedRawPosition);
        } else if(lastSelectedRaw.compareToIgnoreCase("Plays") == 0) {
         lastSelectedRawPosition = 0;

         if(mShProgramData.gameRecapItems.size() > 0) {
          lastSelectedRawPosition = lastSelectedRawPosition + 1;
         }

         setSelectedPosition(lastSelectedRawPosition);
        } else if(lastSelectedRaw.compareToIgnoreCase("Players") == 0) {
         lastSelectedRawPosition = 0;

         if(mShProgramData.gameRecapItems.size() > 0) {
          lastSelectedRawPosition = lastSelectedRawPosition + 1;
         }

         if(mShProgramData.playsItems.size() > 0) {
          lastSelectedRawPosition = lastSelectedRawPosition + 1;
         }

         setSelectedPosition(lastSelectedRawPosition);
        } else {
         lastSelectedRawPosition = 0;
         lastSelectedRaw = "";
        }
       }
      }
     }
    }

    /**
     * Finds the saved item's index in the saved stripe's list by matching "id" values, ignoring
     * case, and the first match wins. For example, saved id "ab" in a list with ids [x, AB, ab]
     * gives 1. An item whose id cannot be read is skipped after its stack trace is printed.
     */
    private void selectLatSelectedIndex() {
     CommonInfo prevSelected = ItvFusionApp.getInstance().getSelectedMovie();

     List<JSONObject> recatList = null;

     if ((prevSelected != null) && (mSelectedProgram != null)) {
      if(prevSelected instanceof ItvSmartHighlightObject) {
       if(((ItvSmartHighlightObject) prevSelected).getContentId().compareToIgnoreCase(mSelectedProgram.getContentId()) == 0) {
        lastSelectedRaw = ((ItvSmartHighlightObject) prevSelected).getStripeName();
        JSONObject selectedRaw = ((ItvSmartHighlightObject) prevSelected).getStripeSelectedData();

        // Reset before the search, so a miss or missing item data restores the first item rather
        // than a stale index.
        lastSelectedRawChildPosition = 0;

        if(lastSelectedRaw.compareToIgnoreCase("Game Recap") == 0) {
         recatList = mShProgramData.gameRecapItems;

         if(recatList != null) {
          if (selectedRaw != null) {
           for (int i = 0; i < recatList.size(); i++) {
            JSONObject pl = recatList.get(i);

            try {
             if (pl.getString("id").compareToIgnoreCase(selectedRaw.getString("id")) == 0) {
              lastSelectedRawChildPosition = i;

              break;
             }
            } catch (JSONException e1) {
             e1.printStackTrace();
            }
           }
          }
         }
        } else if(lastSelectedRaw.compareToIgnoreCase("Plays") == 0) {
         recatList = mShProgramData.playsItems;

         if(recatList != null) {
          if (selectedRaw != null) {
           for (int i = 0; i < recatList.size(); i++) {
            JSONObject pl = recatList.get(i);

            try {
             if (pl.getString("id").compareToIgnoreCase(selectedRaw.getString("id")) == 0) {
              lastSelectedRawChildPosition = i;

              break;
             }
            } catch (JSONException e1) {
             e1.printStackTrace();
            }
           }
          }
         }
        } else if(lastSelectedRaw.compareToIgnoreCase("Players") == 0) {
         recatList = mShProgramData.playersItems;

         if(recatList != null) {
          if (selectedRaw != null) {
           for (int i = 0; i < recatList.size(); i++) {
            JSONObject pl = recatList.get(i);

            try {
             if (pl.getString("id").compareToIgnoreCase(selectedRaw.getString("id")) == 0) {
              lastSelectedRawChildPosition = i;

              break;
             }
            } catch (JSONException e1) {
             e1.printStackTrace();
            }
           }
          }
         }
        } else {
         // An unknown stripe clears the name but leaves the item index at 0.
         lastSelectedRaw = "";
        }
       }
      }
     }
    }

   /**
    * Loads the horizontal poster as the activity background. With no data the fragment is popped;
    * with an empty URL nothing is loaded.
    */
   public void setUpBgCoverImage() {
      if(mShProgramData == null) {
               closeFragment();
               return;
           }
      String url = mShProgramData.posterHorizontal;

      if(url.isEmpty()) {
          ItvLog.d(TAG, "SmartHighlight Live: No cover image data available from TOK server ");
       return;
      }
      else {
               // The URL carries a literal {$width} placeholder, which is replaced with a width
               // derived from the screen width.
               int width = UIUtils.getSHLCoverImageWidth(LayoutUtils.getScreenWidth());
               url = url.replace("{$width}", Integer.toString(width));
               ItvLog.d(TAG, "SmartHighlight Live: Cover image URL is : " + url);
      }

      Promise<ImagePromise.Result> imagePromise = ImagePromise.forURL(url);

      // On arrival, sets the background and caches the bitmap and its hash for refresh; on
      // failure, only logs.
      Promise.UICallback<ImagePromise.Result> callback = new Promise.UICallback<ImagePromise.Result>(SmartHighlightHome.this) {
       @Override
       protected void onArrival(ImagePromise.Result ipResult) {
               ((BaseTvActivity) getActivity()).setBackgroundImage(ipResult.bitmap, ipResult.builder.getHash());
               ItvLog.d(TAG, "SmartHighlight Live: Cover image successfully downloaded");
               bgBitmap = ipResult.bitmap;
               bgBitmapHash = ipResult.builder.getHash();
       }

       @Override
       protected void onError(Exception ex) {
               ItvLog.d(TAG, "SmartHighlight Live: Cover image downloaded failed :" + ex);
       }
   };
      // A null promise leaves the background unchanged, with no log line.
      if (imagePromise != null) {
          imagePromise.subscribe(callback);
      }
   }
    /**
     * Puts the cached cover back if one has been downloaded, then reports the screen to analytics
     * again.
     */
    @Override
    public void refresh() {
      if(bgBitmap != null) {
       ((BaseTvActivity) getActivity()).setBackgroundImage(bgBitmap, bgBitmapHash);
      }
      AnalyticsEventListenerImpl.screenPresented("SmartHighlights");
    }

    /**
     * Normalises a row header to the resource spelling of its stripe title, ignoring case. Any
     * header matching neither the game recap title nor the players title maps to the plays title.
     */
    private String getStripeName(String stripeName) {
      if (stripeName.compareToIgnoreCase(getString(R.string.smart_highlight_gamecap_stripe_title)) == 0) {
       return getString(R.string.smart_highlight_gamecap_stripe_title);
      } else if (stripeName.compareToIgnoreCase(getString(R.string.smart_highlight_players_stripe_title)) == 0) {
       return getString(R.string.smart_highlight_players_stripe_title);
      } else {
       return getString(R.string.smart_highlight_plays_stripe_title);
      }
    }

    /**
     * Attaches the resource to the copied program and starts CUTV playback from position 0.
     */
    private void startPlayback(final PlayableResource playableResource) {
      ItvSmartHighlightObject selectedProgram = ((ItvSmartHighlightObject) mSelectedProgram);

      selectedProgram.setPlayableResource(playableResource);

      SingleActivity.startPlayback(getActivity(), selectedProgram, 0, PlayMode.CUTV);
    }

   /**
    * Pops the back stack only while the fragment is attached, since getActivity returns null
    * otherwise.
    */
   private void closeFragment() {
       SingleActivity activity = ((SingleActivity) getActivity());
       if(activity != null) {
           FragmentManager fragmentManager = activity.getSupportFragmentManager();
           fragmentManager.popBackStack();
       }
   }
}
