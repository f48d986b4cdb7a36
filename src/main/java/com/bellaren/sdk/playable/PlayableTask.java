/*
 * Runs one deferred action on a PlayableView, chosen by kind: 0 fails the view and any other value
 * runs its timeout path, which also ends in failure.
 */
package com.bellaren.sdk.playable;

public final class PlayableTask implements Runnable
{
    public final int kind;
    public final PlayableView view;
    public PlayableTask( PlayableView view , int kind )
    {
        this.kind = kind;
        this.view = view;
    }
    @Override
    public final void run()
    {
        switch ( this.kind )
        {
            case 0:
                PlayableView.invokeFail( this.view );
                break;
            default:
                PlayableView.invokeTimeout( this.view );
                break;
        }
    }
}
